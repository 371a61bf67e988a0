// Check boxes of the feature extractors that suit an instance set, and of the features each
// extracts: <prefix>_featureExtractors_<i>_extractorName and <prefix>_extractedFeatures_<name>.
function featureExtractorChoice(target, prefix, instanceSet) {
	$.getJSON('/hal/getFormSnippet/utilities/getCompatibleFeatureExtractors', { 'instanceSet' : instanceSet }, function(reply) {
		var extractors = reply.successful ? reply.result.compatibleFeatureExtractors : [];
		var html = '<input type="hidden" name="' + prefix + '_featureExtractors_numberOfFeatureExtractors" value="' + extractors.length + '">';
		$.each(extractors, function(i, x) {
			html += '<div><label><input type="checkbox" name="' + prefix + '_featureExtractors_' + i + '_extractorName" value="'
					+ escapeHtml(x.name + '_xXxversionxXx_' + x.version) + '"> ' + escapeHtml(x.name + ' ' + x.version) + '</label>: ';
			$.each(x.features, function(j, f) {
				html += '<label><input type="checkbox" name="' + prefix + '_extractedFeatures_' + escapeHtml(f) + '"> ' + escapeHtml(f) + '</label> ';
			});
			html += '</div>';
		});
		target.html(extractors.length ? '<h4>Feature extractors</h4>' + html : '');
	});
}
