// The form to create an instance set from the files of a folder on the server
// (CreateInstanceDistributionForm's snippet createInstanceSet).

// Rows of text fields named <prefix>_<i>_<field>, counted in the hidden field countName.
function addListField(form, list, prefix, field, countName, size) {
	var count = form.find('[name=' + countName + ']');
	var i = parseInt(count.val(), 10);
	list.append('<div><input type="text" size="' + size + '" name="' + prefix + '_' + i + '_' + field + '"></div>');
	count.val(i + 1);
}

function createInstanceSetForm(opts) {
	var target = opts.target;
	target.html('<form>'
			+ '<div class="formElement">Name: <input type="text" name="newInstanceSet_name" size="40"></div>'
			+ '<div class="formElement">Description: <input type="text" name="newInstanceSet_description" size="60"></div>'
			+ '<div class="formElement">Folder on the server: <input type="text" name="newInstanceSet_directoryPath" size="60"> '
			+ '<label><input type="checkbox" name="newInstanceSet_descendIntoSubdirectories"> with its subfolders</label></div>'
			+ '<div class="formElement"><label><input type="checkbox" name="newInstanceSet_isExportable"> exportable</label></div>'
			+ '<div class="formElement">Tag sets, each a comma-separated list of tags: <div class="tagSets"></div><input type="button" class="addTagSet" value="Add tag set"></div>'
			+ '<div class="formElement">Filters, regular expressions that the file names must all match: <div class="filters"></div><input type="button" class="addFilter" value="Add filter"></div>'
			+ '<input type="hidden" name="newInstanceSet_numberOfTagSets" value="0"><input type="hidden" name="newInstanceSet_numberOfFilters" value="0">'
			+ '<hr><div class="center"><input type="button" class="cancel" value="Cancel"> <input type="button" class="preview" value="Preview"> '
			+ '<input type="button" class="submit" value="Create"> <span class="status"></span></div>'
			+ '<div class="matchedFiles"></div></form>');
	var form = target.find('form');
	var status = form.find('.status');
	form.find('.addTagSet').click(function() { addListField(form, form.find('.tagSets'), 'newInstanceSet_tagSet', 'tagField', 'newInstanceSet_numberOfTagSets', 40); });
	form.find('.addFilter').click(function() { addListField(form, form.find('.filters'), 'newInstanceSet_filters', 'regex', 'newInstanceSet_numberOfFilters', 40); });
	form.find('.cancel').click(closeForm);
	var send = function(validateOnly) {
		var data = form.serializeObject();
		data.validateOnly = validateOnly ? 'true' : 'false';
		data.hal_httpResponseContentType = 'json';
		status.html('Processing...');
		$.post('/hal/getFormSnippet/createInstanceSet/createInstanceSet', data, function(reply) {
			if (!reply.successful) {
				showResult(status, reply);
				return;
			}
			var files = validateOnly ? reply.matchedFiles : reply.result.matchedFiles;
			form.find('.matchedFiles').html('<h4>' + files.length + ' matching files</h4>' + table(['file'], $.map(files, function(f) { return { 'file' : f }; })));
			if (validateOnly) {
				status.html('');
				return;
			}
			status.html('Created instance set ' + escapeHtml(reply.result.instanceDistributionName));
			// Forms that offer instance sets get the new one.
			$('.instanceDistributionSelect').append($('<option>').val(reply.result.instanceDistributionName).text(reply.result.instanceDistributionName));
			setTimeout(closeForm, 1000);
		}, 'json');
	};
	form.find('.preview').click(function() { send(true); });
	form.find('.submit').click(function() { send(false); });
}
