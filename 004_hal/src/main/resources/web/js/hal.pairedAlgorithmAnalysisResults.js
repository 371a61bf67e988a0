// The results page of a paired algorithm analysis: the percentiles of each target's costs, the
// tests of the paired costs, their SCDs and the scatter plot of the pairs.
$(document).ready(function() {
	showRunResults(function(outputs) {
		var layers = outputs.SCD ? outputs.SCD.layers : [];
		var html = '<table class="results"><tr><th>percentile</th><th>' + escapeHtml(layers.length > 1 ? layers[0].title : 'first')
				+ '</th><th>' + escapeHtml(layers.length > 1 ? layers[1].title : 'second') + '</th></tr>';
		$.each([10, 25, 50, 75, 90], function(i, q) {
			html += '<tr><td>' + q + '</td><td>' + escapeHtml(outputs['q' + q + '_1']) + '</td><td>' + escapeHtml(outputs['q' + q + '_2']) + '</td></tr>';
		});
		$('#statistics > div').html(html + '</table>' + outputsTable(outputs, ['RUNLENGTH']));
		$('#hypothesisTesting > div').html(outputsTable(outputs, ['Wilcoxon winner', 'Wilcoxon P-value', 'Spearman Rho-statistic', 'Spearman P-value']));
		$('#scdOverlayPlot > div').html(plotSvg(outputs.SCD));
		$('#scatterPlot > div').html(plotSvg(outputs.scatter));
	});
});
