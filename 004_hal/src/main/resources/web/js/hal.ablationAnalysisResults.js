// The results page of an ablation analysis: its outputs, the plots among them as its performance.
$(document).ready(function() {
	showRunResults(function(outputs) {
		var plots = [], others = [];
		$.each(outputs, function(name, v) { (v && v.layers ? plots : others).push(name); });
		$('#ablationRounds > div').html(outputsTable(outputs, others));
		$('#ablationPlot > div').html(outputsTable(outputs, plots));
	});
});
