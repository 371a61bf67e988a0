// A select of the stored environments.
function environmentChoice(target, name) {
	$.getJSON('/hal/getFormSnippet/utilities/getDefinedEnvironments', function(reply) {
		target.html('Environment: ' + selectField(name, reply.result.environments));
	});
}
