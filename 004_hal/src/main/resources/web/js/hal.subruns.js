// Pages of the subruns of a run, newest first.
function showSubruns(target, runId, offset) {
	var limit = 20;
	$.getJSON('/hal/commands/subruns', { 'runId' : runId, 'offset' : offset, 'limit' : limit }, function(reply) {
		if (!reply.successful) {
			showResult(target, reply);
			return;
		}
		var r = reply.result;
		target.html('<h2>Subruns of run ' + escapeHtml(runId) + '</h2><p>' + r.maxSubruns + ' subruns</p>'
				+ table(['id', 'name', 'humanReadableStatus', 'returnStatus', 'cpuTime', 'startTime', 'finishTime'], r.subruns)
				+ '<input type="button" class="previous" value="Previous"> <input type="button" class="next" value="Next">');
		target.find('.previous').attr('disabled', offset == 0).click(function() { showSubruns(target, runId, Math.max(0, offset - limit)); });
		target.find('.next').attr('disabled', offset + limit >= r.maxSubruns).click(function() { showSubruns(target, runId, offset + limit); });
	});
}
$(document).ready(function() {
	// On a results page, the subruns panel shows the run given as runId in the page's address.
	var m = /runId=(\d+)/.exec(window.location.search);
	if (m && $('#subruns > div').size() > 0) {
		showSubruns($('#subruns > div'), m[1], 0);
	}
});
