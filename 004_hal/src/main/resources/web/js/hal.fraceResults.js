// The results page of an F-Race: its outputs.
$(document).ready(function() {
	showRunResults(function(outputs) {
		$('#runOutputs').html(outputsTable(outputs));
	});
});
