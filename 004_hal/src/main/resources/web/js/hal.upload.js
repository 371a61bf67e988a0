// Uploads the files chosen in a form to the server (UploadFileCommandServlet), showing the
// upload's progress in status; done gets the paths of the files saved on the server.
var UPLOAD_URL = '/hal/commands/uploadFile';

function uploadFiles(form, status, done) {
	$.post(UPLOAD_URL, { 'requestUploadID' : 'true' }, function(reserved) {
		if (!reserved.successful) {
			showResult(status, reserved);
			return;
		}
		var data = new FormData();
		data.append('uploadFile_fileDestination', form.find('[name=uploadFile_fileDestination]').val() || '');
		data.append('uploadFile_extractArchiveContents', form.find('[name=uploadFile_extractArchiveContents]').is(':checked') ? 'true' : 'false');
		$.each(form.find('input[type=file]')[0].files, function(i, f) { data.append('uploadFile_file_' + i, f); });
		var finished = false;
		var poll = function() {
			if (finished) {
				return;
			}
			// A poll before the server has begun reading the upload fails; the next one is tried.
			$.post(UPLOAD_URL, { 'getFileUploadProgress' : 'true' }, function(p) {
				if (!finished && p.successful && p.isProgressDeterminate) {
					status.text(p.status + ': ' + Math.round(p.percentageComplete) + ' % of ' + p.contentLength + ' MB');
				}
			}, 'json').always(function() { setTimeout(poll, 500); });
		};
		$.ajax({ 'url' : UPLOAD_URL, 'type' : 'POST', 'data' : data, 'processData' : false, 'contentType' : false, 'dataType' : 'json' })
			.done(function(reply) {
				finished = true;
				if (reply.successful) {
					status.html('Uploaded: ' + escapeHtml(reply.uploadedFiles.join(', ')));
					done(reply.uploadedFiles);
				} else {
					showResult(status, reply);
				}
			})
			.fail(function(x) {
				finished = true;
				status.html('<span class="error">' + escapeHtml(x.responseText) + '</span>');
			});
		poll();
	}, 'json');
}
