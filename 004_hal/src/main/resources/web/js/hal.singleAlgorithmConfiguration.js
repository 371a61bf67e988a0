// Sends a single algorithm configuration experiment (CreateSingleAlgorithmConfigurationForm's
// processSnippet createSingleAlgorithmConfiguration) and shows the run it started or the errors.
function submitSingleAlgorithmConfiguration(form, status) {
	var data = form.serializeObject();
	data.hal_httpResponseContentType = 'json';
	status.html('Processing...');
	$.post('/hal/processSnippet/createSingleAlgorithmConfiguration/createSingleAlgorithmConfiguration', data, function(reply) {
		if (reply.successful) {
			status.html('Started run ' + escapeHtml(reply.runId));
		} else {
			status.html('<span class="error">' + $.map(reply.errorMessages, escapeHtml).join('<br>') + '</span>');
		}
	}, 'json');
}
