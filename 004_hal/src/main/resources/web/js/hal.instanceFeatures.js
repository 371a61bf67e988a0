// The forms to create an instance feature (InstanceFeatureForm's snippet createInstanceFeature)
// and to give instances of a set values of features (its snippet addFeaturesToInstanceSet).

// Fields of a domain, named prefix + key as CreateAlgorithmForm.parseDomain reads them.
function domainFields(prefix) {
	var types = ['REAL_INTERVAL', 'INTEGER_INTERVAL', 'CATEGORICAL', 'BOOLEAN', 'STRING', 'FILE'];
	return '<table class="results">'
			+ '<tr><td>Type</td><td>' + selectField(prefix + 'type', types) + '</td></tr>'
			+ '<tr><td>Lower and upper bound (numbers)</td><td><input type="text" size="10" name="' + prefix + 'lowerBound"> '
			+ '<input type="text" size="10" name="' + prefix + 'upperBound"></td></tr>'
			+ '<tr><td>Values (categorical, comma-separated)</td><td><input type="text" size="40" name="' + prefix + 'values"></td></tr>'
			+ '<tr><td>Default value</td><td><input type="text" size="20" name="' + prefix + 'defaultValue"></td></tr>'
			+ '</table>';
}

function postFeatureSnippet(name, data, status, success, then) {
	data.hal_httpResponseContentType = 'json';
	status.html('Processing...');
	$.post('/hal/getFormSnippet/instanceFeature/' + name, data, function(reply) {
		showResult(status, reply, success);
		if (reply.successful && then) {
			then();
		}
	}, 'json');
}

function createInstanceFeatureForm(opts) {
	opts.target.html('<form>'
			+ '<div class="formElement">Name: <input type="text" name="newFeature_featureName" size="40"></div>'
			+ '<div class="formElement">Tag sets of the instances it applies to, each a comma-separated list of tags: <div class="tagSets"></div>'
			+ '<input type="button" class="addTagSet" value="Add tag set"><input type="hidden" name="newFeature_numberOfTagSets" value="0"></div>'
			+ '<div class="formElement">Values: ' + domainFields('newFeature_domain_') + '</div>'
			+ '<hr><div class="center"><input type="button" class="cancel" value="Cancel"> <input type="button" class="submit" value="Create"> <span class="status"></span></div>'
			+ '</form>');
	var form = opts.target.find('form');
	form.find('.addTagSet').click(function() { addListField(form, form.find('.tagSets'), 'newFeature_tagSet', 'tagField', 'newFeature_numberOfTagSets', 40); });
	form.find('.cancel').click(closeForm);
	form.find('.submit').click(function() {
		postFeatureSnippet('createInstanceFeature', form.serializeObject(), form.find('.status'),
				'Created feature ' + form.find('[name=newFeature_featureName]').val(), function() { setTimeout(closeForm, 1000); });
	});
}

function addFeaturesToInstanceSetForm(opts) {
	opts.target.html('<form>'
			+ '<div class="formElement">Instance set: <span class="instanceSets"></span></div>'
			+ '<div class="formElement instances"></div>'
			+ '<div class="formElement">Feature values: <div class="features"></div>'
			+ '<input type="button" class="addFeature" value="Add feature"><input type="hidden" name="addFeature_numberOfFeatures" value="0"></div>'
			+ '<hr><div class="center"><input type="button" class="cancel" value="Cancel"> <input type="button" class="submit" value="Save"> <span class="status"></span></div>'
			+ '</form>');
	var form = opts.target.find('form');
	var features = [];
	$.getJSON('/hal/getFormSnippet/utilities/getDefinedInstanceSets', function(reply) {
		form.find('.instanceSets').html(selectField('addFeature_instanceSetName', reply.result.instanceSets));
		form.find('[name=addFeature_instanceSetName]').change(function() {
			var set = $(this).val();
			$.getJSON('/hal/getFormSnippet/utilities/getInstances', { 'instanceSet' : set }, function(r) {
				var html = '<label><input type="checkbox" class="all"> all instances</label>';
				$.each(r.result.instances, function(i, inst) {
					html += '<div><label><input type="checkbox" name="addFeature_instance_' + inst.hash + '"> ' + escapeHtml(inst.name) + '</label></div>';
				});
				form.find('.instances').html(html);
				form.find('.all').change(function() { form.find('.instances input').prop('checked', this.checked); });
			});
			$.getJSON('/hal/getFormSnippet/utilities/getCompatibleFeatures', { 'instanceSet' : set }, function(r) {
				features = r.successful ? r.result.compatibleFeatures : [];
			});
		});
	});
	form.find('.addFeature').click(function() {
		var count = form.find('[name=addFeature_numberOfFeatures]');
		var i = parseInt(count.val(), 10);
		form.find('.features').append('<div>' + selectField('addFeature_feature_' + i + '_featureName', features)
				+ ' = <input type="text" size="20" name="addFeature_feature_' + i + '_featureValue"></div>');
		count.val(i + 1);
	});
	form.find('.cancel').click(closeForm);
	form.find('.submit').click(function() {
		postFeatureSnippet('addFeaturesToInstanceSet', form.serializeObject(), form.find('.status'), 'Saved the feature values');
	});
}
