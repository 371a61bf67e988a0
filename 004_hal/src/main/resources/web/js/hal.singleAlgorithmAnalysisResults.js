// The results page of a single algorithm analysis: its statistics and its SCD.
$(document).ready(function() {
	showRunResults(function(outputs) {
		$('#statistics > div').html(outputsTable(outputs, ['SOLUTION_QUALITY', 'RUNLENGTH']));
		$('#scdPlot > div').html(plotSvg(outputs.SCD));
	});
});
