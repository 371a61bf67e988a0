// A select of the meta-algorithm plug-ins that suit a kind of experiment (compatibilityFilter);
// choosing one shows the fields of its configuration, scenario and instance option spaces,
// named <prefix>_<space>_<key>_value.
function metaAlgorithmChoice(target, spacesTarget, prefix, compatibilityFilter) {
	$.getJSON('/hal/getFormSnippet/utilities/getDefinedMetaAlgorithmPlugins', { 'compatibilityFilter' : compatibilityFilter }, function(reply) {
		var ids = $.map(reply.successful ? reply.result.metaAlgorithmPlugins : [], function(p) { return p.name + '_xXxversionxXx_' + p.version; });
		target.html('Procedure: ' + selectField(prefix + '_metaAlgorithmPluginName', ids));
		target.find('select').change(function() {
			$.getJSON('/hal/getFormSnippet/utilities/getAlgorithmParameterSpaces', { 'algorithm' : $(this).val() }, function(r) {
				var spaces = r.successful ? r.result.parameterSpaces : {};
				spacesTarget.html('<h4>Configuration</h4>' + parameterSpaceFields(prefix + '_configurationSpace', spaces.configurationSpace)
						+ '<h4>Scenario</h4>' + parameterSpaceFields(prefix + '_scenarioSpace', spaces.scenarioSpace)
						+ '<h4>Instance options</h4>' + parameterSpaceFields(prefix + '_supportedInstanceOptionSpace', spaces.supportedInstanceOptionSpace));
			});
		});
	});
}
