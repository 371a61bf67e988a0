// A select of the stored performance metrics.
function metricChoice(target, name) {
	$.getJSON('/hal/getFormSnippet/utilities/getDefinedMetrics', function(reply) {
		target.html('Performance metric: ' + selectField(name, reply.result.metrics));
	});
}
