// Shared by the pages of the lab: forms stacked in #formParent, collapsible sections, tables and logs.

// Opens a form from /hal/getForm/<name> in place of what #formParent shows.
function openForm(name, params) {
	$('#formParent').empty().append('<div class="formContainer"></div>');
	$('#formParent').children().last().load('/hal/getForm/' + name, params || {});
}

// Closes the form on top: the one below it shows again, or, with none, the home page.
function closeForm() {
	if ($('#formParent').children().size() > 1) {
		$('#formParent').children().last().slideUp().remove();
		$('#formParent').children().last().slideDown();
	} else {
		window.location.href = '/hal/';
	}
}

// A section whose header (class expanded or collapsed) shows or hides its collapsibleContent.
function setupCollapsible(id) {
	var section = $('#' + id);
	var header = section.children('.expanded, .collapsed').first();
	var content = section.children('.collapsibleContent');
	if (header.hasClass('collapsed')) {
		content.hide();
	}
	header.click(function() {
		header.toggleClass('expanded collapsed');
		content.toggle();
	});
}

function escapeHtml(s) {
	return $('<div>').text(s == null ? '' : String(s)).html();
}

// A table with a header row of the column titles and one row for each item.
function table(columns, items) {
	var html = '<table class="results"><tr>';
	$.each(columns, function(i, c) { html += '<th>' + escapeHtml(c) + '</th>'; });
	html += '</tr>';
	$.each(items, function(i, item) {
		html += '<tr>';
		$.each(columns, function(j, c) { html += '<td>' + escapeHtml(item[c]) + '</td>'; });
		html += '</tr>';
	});
	return html + '</table>';
}

// A select named name with an empty first option and one option for each value.
function selectField(name, values) {
	var html = '<select name="' + name + '"><option value=""></option>';
	$.each(values, function(i, v) { html += '<option value="' + escapeHtml(v) + '">' + escapeHtml(v) + '</option>'; });
	return html + '</select>';
}

// Shows the reply of a snippet that saves: a success message, or the errors it reports.
function showResult(target, reply, success) {
	if (reply.successful) {
		target.html(escapeHtml(success));
	} else {
		target.html('<span class="error">' + escapeHtml(reply.errorMessage || reply.errorMessages || reply.errors) + '</span>');
	}
}

// Pages of the log records stored by the data manager, newest first.
function showLogs(target, offset) {
	var limit = 20;
	$.getJSON('/hal/commands/logsDetails', { 'offset' : offset, 'limit' : limit }, function(reply) {
		if (!reply.successful) {
			showResult(target, reply);
			return;
		}
		var logs = reply.result.logs;
		target.html('<h2>Logs</h2><p>' + reply.result.maxLogs + ' records</p>' + table(['time', 'hostname', 'level', 'message'], logs)
				+ '<input type="button" class="previous" value="Previous"> <input type="button" class="next" value="Next">');
		target.find('.previous').attr('disabled', offset == 0).click(function() { showLogs(target, Math.max(0, offset - limit)); });
		target.find('.next').attr('disabled', offset + limit >= reply.result.maxLogs).click(function() { showLogs(target, offset + limit); });
	});
}
