/*
 * Describes an instance backed by a file, whose identity is a lowercase hex SHA-1 computed once
 * when it is built from a File and then carried in its spec. fromSpec restores both path and hash
 * without touching the disk, then restores tags and features through the parent. The file itself
 * is exposed as the value of the feature INSTANCE_FILE.
 */
package ca.ubc.cs.beta.hal.problems;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sf.json.JSONObject;

/**
 * An instance stored in a file, identified by the SHA-1 of the file's content (of its path, for a
 * directory). Its feature INSTANCE_FILE is the file.
 */
public class FileProblemInstance extends AbstractExternalProblemInstance {

	private final File file;
	private final String hash;

	public FileProblemInstance(File file) throws IOException {
		this(file, hashOf(file));
	}

	/**
	 * Takes the hash as given; fromSpec relies on this to skip reading the file.
	 */
	private FileProblemInstance(File file, String hash) {
		this.file = file;
		this.hash = hash;
	}

	private static String hashOf(File f) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			if(f.isDirectory()) {
				// A directory is hashed by its absolute path, so the same directory reached by
				// another path gives another hash.
				md.update(f.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
			} else {
				try(InputStream in = new FileInputStream(f)) {
					byte[] buf = new byte[65536];
					// read returns -1 at end of stream, which ends the loop; each chunk up to 64
					// KiB is fed to the digest in order.
					for(int n; (n = in.read(buf)) > 0;) {
						md.update(buf, 0, n);
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for(byte b : md.digest()) {
				// Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest gives a
				// 40-character string.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch(NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getName() {
		return file.getPath();
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public Object getFeatureValue(String name) {
		// INSTANCE_FILE is answered from the file field rather than the feature map, so it never
		// appears in the spec's features array.
		return "INSTANCE_FILE".equals(name) ? file : super.getFeatureValue(name);
	}

	@Override
	public JSONObject buildSpec() {
		JSONObject o = super.buildSpec();
		o.put("file", file.getPath());
		o.put("hash", hash);
		return o;
	}

	/**
	 * Rebuilds the instance with the hash the spec holds, without reading the file again.
	 */
	public static FileProblemInstance fromSpec(String spec) {
		JSONObject o = JsonHelper.readSpecStub(FileProblemInstance.class, spec);
		FileProblemInstance out = new FileProblemInstance(new File(o.getString("file")), o.getString("hash"));
		out.readTagsAndFeatures(o);
		return out;
	}

	@Override
	public String toString() {
		return getName();
	}
}
