// A select of the stored parameterized algorithms that suit an instance set; each value is
// "implementation_xXxversionxXx_version_xXxversionxXx_algorithm".
function algorithmChoice(target, name, instanceSet) {
	$.getJSON('/hal/getFormSnippet/utilities/getCompatibleAlgorithms', { 'instanceSet' : instanceSet }, function(reply) {
		var html = '<select name="' + name + '"><option value=""></option>';
		$.each(reply.successful ? reply.result.compatibleAlgorithms : [], function(i, a) {
			if (a.isParameterized) {
				html += '<option value="' + escapeHtml(a.implementationName + '_xXxversionxXx_' + a.implementationVersion + '_xXxversionxXx_' + a.algorithmName)
						+ '">' + escapeHtml(a.algorithmName + ' (' + a.implementationName + ' ' + a.implementationVersion + ')') + '</option>';
			}
		});
		target.html('Target algorithm: ' + html + '</select>');
	});
}
