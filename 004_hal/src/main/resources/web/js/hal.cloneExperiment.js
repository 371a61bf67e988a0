// A select of the named runs of a kind (filter: configuration or analysis); choosing one hands
// its details (CloneAlgorithmRunDetailsServlet) to onDetails.
function cloneExperimentChoice(target, filter, onDetails) {
	$.getJSON('/hal/commands/cloneAlgorithmRunNames', { 'filter' : filter }, function(reply) {
		var runs = reply.successful ? reply.result : [];
		var html = 'Start from an earlier experiment: <select><option value=""></option>';
		$.each(runs, function(i, r) { html += '<option value="' + r.id + '">' + escapeHtml(r.name) + '</option>'; });
		target.html(runs.length ? html + '</select>' : '');
		target.find('select').change(function() {
			$.getJSON('/hal/commands/cloneAlgorithmRunDetails', { 'runId' : $(this).val() }, function(r) {
				if (r.successful) {
					onDetails(r.result);
				}
			});
		});
	});
}
