package ca.ubc.cs.beta.hal.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes data out of the lab to files.
 */
public final class DataExporter {

	private DataExporter() {
	}

	/**
	 * Copies the stream into the file, making its directory first.
	 *
	 * @param close whether to close the stream when done
	 */
	public static void writeStreamToFile(InputStream in, File file, boolean close) throws IOException {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Could not create " + dir);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
		} finally {
			if (close) {
				in.close();
			}
		}
	}
}
