// Rows of inputs <prefix>_<key>_value for the parameters of a space, as
// UIHelper.parameterSpaceToUIJSON describes spaces.
function parameterSpaceFields(prefix, space) {
	var html = '<table class="results">';
	$.each(space || {}, function(key, p) {
		html += '<tr><td title="' + escapeHtml(p.description) + '">' + escapeHtml(key) + '</td><td>'
				+ domainInput(prefix + '_' + key + '_value', p.domain, p.value) + '</td></tr>';
	});
	return html + '</table>';
}
