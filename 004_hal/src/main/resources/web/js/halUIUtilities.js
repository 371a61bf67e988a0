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

// On a results page: the settings and status of the run given as runId in the page's address,
// and its outputs (a plot as its spec) handed to show.
function showRunResults(show) {
	var runId = /runId=(\d+)/.exec(window.location.search)[1];
	var spinner = '<div class="spinner"><img src="/hal/commands/getFile/web/icons/ajax-loader.gif"></div>';
	$('#runSettings > div').html(spinner).load('/hal/getFormSnippet/runStatusMonitoring/metaAlgorithmRunSettings', { 'runId' : runId });
	$('#runStatus > div').html(spinner).load('/hal/getFormSnippet/runStatusMonitoring/metaAlgorithmRunStatus', { 'runId' : runId });
	$.getJSON('/hal/getFormSnippet/runStatusMonitoring/metaAlgorithmRunOutputs', { 'runId' : runId }, show);
}

// A table of the outputs named (else of all): a plot drawn, other values as text.
function outputsTable(outputs, names) {
	var html = '<table class="results">';
	$.each(names || $.map(outputs, function(v, name) { return name; }), function(i, name) {
		var v = outputs[name];
		if (v !== undefined) {
			html += '<tr><td>' + escapeHtml(name) + '</td><td>' + (v && v.layers ? plotSvg(v) : escapeHtml(typeof v == 'object' ? JSON.stringify(v) : v)) + '</td></tr>';
		}
	});
	return html + '</table>';
}

// A drawing of a plot: each layer's points in a colour of its own, joined by lines unless they are
// labelled (a scatter plot; a point's label shows when pointed at), with the layers' titles below.
function plotSvg(plot) {
	var w = 420, h = 300, m = 45, colours = ['#1f77b4', '#d62728', '#2ca02c', '#9467bd', '#ff7f0e', '#8c564b'];
	var xs = [0], ys = [0];
	$.each(plot ? plot.layers : [], function(i, l) { $.each(l.data, function(j, p) { xs.push(p[0]); ys.push(p[1]); }); });
	if (xs.length == 1) {
		return 'no points yet';
	}
	var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs), y0 = Math.min.apply(null, ys), y1 = Math.max.apply(null, ys);
	function sx(x) { return m + (x1 > x0 ? (x - x0) / (x1 - x0) : 0.5) * (w - 2 * m); }
	function sy(y) { return h - m - (y1 > y0 ? (y - y0) / (y1 - y0) : 0.5) * (h - 1.5 * m); }
	function text(x, y, s, anchor, colour) {
		return '<text x="' + x + '" y="' + y + '" font-size="12" text-anchor="' + (anchor || 'start') + '" fill="' + (colour || '#000') + '">' + escapeHtml(s) + '</text>';
	}
	function number(v) { return String(Number(v.toPrecision(4))); }
	var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + w + '" height="' + (h + 18 * plot.layers.length) + '">'
			+ '<rect x="' + m + '" y="' + m / 2 + '" width="' + (w - 2 * m) + '" height="' + (h - 1.5 * m) + '" fill="none" stroke="#999"/>'
			+ text(m, h - m + 16, number(x0)) + text(w - m, h - m + 16, number(x1), 'end') + text(m - 4, h - m, number(y0), 'end') + text(m - 4, m / 2 + 12, number(y1), 'end');
	$.each(plot.layers, function(i, l) {
		var colour = colours[i % colours.length];
		if (!l.labels) {
			svg += '<polyline fill="none" stroke="' + colour + '" points="' + $.map(l.data, function(p) { return sx(p[0]) + ',' + sy(p[1]); }).join(' ') + '"/>';
		}
		$.each(l.data, function(j, p) {
			svg += '<circle r="3" fill="' + colour + '" cx="' + sx(p[0]) + '" cy="' + sy(p[1]) + '"><title>' + escapeHtml((l.labels ? l.labels[j] + ': ' : '') + p[0] + ', ' + p[1]) + '</title></circle>';
		});
		svg += text(m, h + 18 * i, l.title, 'start', colour);
	});
	return svg + '</svg>';
}
