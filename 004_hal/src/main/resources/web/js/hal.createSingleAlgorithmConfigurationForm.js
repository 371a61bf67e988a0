// The form of a single algorithm configuration experiment, built into the container
// CreateSingleAlgorithmConfigurationForm gives.
function createSingleAlgorithmConfigurationForm(target) {
	var p = 'newSingleAlgorithmConfiguration';
	target.html('<form>'
			+ '<div class="formElement clone"></div>'
			+ '<div class="formElement">Experiment name: <input type="text" size="50" name="' + p + '_experimentName"></div>'
			+ '<div class="formElement">Notes: <input type="text" size="80" name="' + p + '_experimentNotes"></div>'
			+ '<div class="formElement metaAlgorithm"></div><div class="formElement spaces"></div>'
			+ '<div class="formElement instanceSet"></div><div class="formElement algorithm"></div><div class="formElement features"></div>'
			+ '<div class="formElement metric"></div><div class="formElement environment"></div>'
			+ '<hr><div class="center"><input type="button" class="cancel" value="Cancel"> <input type="button" class="submit" value="Run experiment"> <span class="status"></span></div>'
			+ '</form>');
	var form = target.find('form');
	metaAlgorithmChoice(form.find('.metaAlgorithm'), form.find('.spaces'), p, 'SingleAlgorithmConfiguration');
	$.getJSON('/hal/getFormSnippet/utilities/getDefinedInstanceSets', function(reply) {
		form.find('.instanceSet').html('Instance set: ' + selectField(p + '_instanceDistributionName', reply.result.instanceSets));
		form.find('.instanceSet select').change(function() {
			algorithmChoice(form.find('.algorithm'), p + '_algorithms_0_id', $(this).val());
			featureExtractorChoice(form.find('.features'), p, $(this).val());
		});
	});
	metricChoice(form.find('.metric'), p + '_metric_metricName');
	environmentChoice(form.find('.environment'), p + '_environmentName');
	cloneExperimentChoice(form.find('.clone'), 'configuration', function(details) {
		form.find('[name=' + p + '_experimentName]').val((details.name || '') + ' (copy)');
		if (details.environment && details.environment.name) {
			form.find('[name=' + p + '_environmentName]').val(details.environment.name);
		}
	});
	form.find('.cancel').click(closeForm);
	form.find('.submit').click(function() { submitSingleAlgorithmConfiguration(form, form.find('.status')); });
}

$(document).ready(function() {
	createSingleAlgorithmConfigurationForm($('#newSingleAlgorithmConfigurationExperiment_container'));
});
