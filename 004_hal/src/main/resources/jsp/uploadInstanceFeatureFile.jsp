<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Import instance feature values</title>
<link rel="stylesheet" type="text/css" href="/hal/commands/getFile/web/css/hal.css">
<script type="text/javascript" src="/hal/commands/getFile/web/js/jquery.min.js"></script>
<script type="text/javascript" src="/hal/commands/getFile/web/js/halUIUtilities.js"></script>
<script type="text/javascript" src="/hal/commands/getFile/web/js/hal.upload.js"></script>
</head>
<body>
<h1><a href="/hal/">Algorithm lab</a></h1>
<h2>Import instance feature values from a CSV file</h2>
<p>The first row names the columns: <code>instance</code>, then one column for each feature. Each
further row gives an instance (the path of its file on the server) and its values; an empty cell
leaves that feature unset.</p>
<form id="importFeatureValues">
<input type="file" name="csvFile">
<input type="hidden" name="uploadFile_fileDestination" value="featureValues">
<input type="button" id="importFeatureValues_submit" value="Import">
</form>
<div id="importFeatureValues_status"></div>
<script type="text/javascript">
$('#importFeatureValues_submit').click(function() {
	var status = $('#importFeatureValues_status');
	uploadFiles($('#importFeatureValues'), status, function(files) {
		$.post('/hal/commands/importInstanceFeatureValues', { 'csvFile' : files[0] }, function(reply) {
			showResult(status, reply, 'Imported the feature values in ' + files[0]);
		}, 'json');
	});
});
</script>
</body>
</html>
