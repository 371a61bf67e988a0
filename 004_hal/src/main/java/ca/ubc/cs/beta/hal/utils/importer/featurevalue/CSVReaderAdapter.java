/*
 * Reads a whole UTF-8 CSV file in the default format when constructed, keeping each record as an
 * array of its cells for readAll.
 */
package ca.ubc.cs.beta.hal.utils.importer.featurevalue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The rows of a CSV file (commons-csv), each as its cells.
 */
public class CSVReaderAdapter {

	private final List<String[]> rows = new ArrayList<String[]>();

	public CSVReaderAdapter(File file) throws IOException {
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8); CSVParser parser = CSVFormat.DEFAULT.parse(in)) {
			for (CSVRecord record : parser) {
				rows.add(record.values());
			}
		}
	}

	/**
	 * Hands back the stored list itself, not a copy, so a caller's changes show in later calls.
	 */
	public List<String[]> readAll() {
		return rows;
	}
}
