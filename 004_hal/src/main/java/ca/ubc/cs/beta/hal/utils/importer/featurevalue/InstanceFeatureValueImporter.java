package ca.ubc.cs.beta.hal.utils.importer.featurevalue;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.problems.Feature;
import ca.ubc.cs.beta.hal.problems.FileProblemInstance;
import ca.ubc.cs.beta.hal.problems.ProblemInstance;

import java.io.File;
import java.util.List;

/**
 * Imports values of stored features for stored instances from a CSV file. Its first row names the
 * columns: the instance, then one stored feature a column. Each further row gives an instance, by
 * the path of its file, and its values; an empty cell leaves that feature unset.
 */
public class InstanceFeatureValueImporter {

	private final FullAccessDataManager dm;
	private final CSVReaderAdapter reader;

	public InstanceFeatureValueImporter(FullAccessDataManager dm, CSVReaderAdapter reader) {
		this.dm = dm;
		this.reader = reader;
	}

	public void importFeatureValues() throws Exception {
		List<String[]> rows = reader.readAll();
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("The file has no header row");
		}
		String[] header = rows.get(0);
		Feature[] features = new Feature[header.length];
		for (int i = 1; i < header.length; i++) {
			features[i] = dm.getFeature(header[i].trim());
		}
		for (String[] row : rows.subList(1, rows.size())) {
			ProblemInstance instance = new FileProblemInstance(new File(row[0].trim()));
			for (int i = 1; i < row.length && i < header.length; i++) {
				if (row[i].trim().length() > 0) {
					instance.addFeatureValue(features[i], row[i].trim());
				}
			}
			dm.updateInstanceFeatures(instance);
		}
	}
}
