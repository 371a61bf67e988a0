package ca.ubc.cs.beta.hal.frontend.servlets;

import ca.ubc.cs.beta.hal.environments.FullAccessDataManager;
import ca.ubc.cs.beta.hal.utils.DataExporter;
import ca.ubc.cs.beta.hal.utils.Global;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Allows users to upload various files to HAL, such as problem instances,
 * instance feature files, parameter files, executables, etc.
 * 
 */
public class UploadFileCommandServlet extends HalServlet {
	private static final long serialVersionUID = 3365217549130941783L;

	/**
	 * Directory where files will be uploaded.
	 */
	public static final String uploadDirectoryPrefix = "uploads";

	/**
	 * The enum lists the stages doPost moves an upload through, in order: UNSTARTED, UPLOADING,
	 * MOVING, EXTRACTING (only for archives that open as zip files), then FINISHED.
	 */
	public static enum Status {
		RESERVED, UNSTARTED, UPLOADING, MOVING, EXTRACTING, FINISHED
	};

	/**
	 * Uploads statuses, shared by the requests of every session; its own lock guards each call,
	 * and a block synchronized on it several calls.
	 */
	public static Map<Integer, FileUploadStatus> uploadStatuses = Collections.synchronizedMap(new HashMap<Integer, FileUploadStatus>());

	/**
	 * Creates a new upload file command servlet.
	 * 
	 * @param dm
	 *            a full access data manager
	 */
	public UploadFileCommandServlet(FullAccessDataManager dm) {
		super(dm);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Not implemented
		response.setStatus(HttpServletResponse.SC_OK);
		return;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// (1) Read the parameters or multi-part upload
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		Map<String, String[]> paramMap = request.getParameterMap();

		JSONObject result = new JSONObject();
		try {
			if (ServletFileUpload.isMultipartContent(request)) {
				// Multipart responses are sent as text/html. All other requests are answered as
				// JSON.
				response.setContentType("text/html");
				// (0) Create the temp directory and prepare the multipart/form
				// upload servlet.
				// TODO: Get from config
				File tempUploadDir = new File("tmp");
				if (!tempUploadDir.exists()) {
					tempUploadDir.mkdirs();
				}
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// A threshold of 0 writes every parsed item, form fields included, to disk in
				// tempUploadDir. Those copies are removed by item.delete() below.
				factory.setSizeThreshold(0);
				factory.setRepository(tempUploadDir);

				ServletFileUpload fileUpload = new ServletFileUpload(factory);

				FileUploadProgressListener fileUploadListener = new FileUploadProgressListener();
				FileUploadStatus fileUploadStatus = new FileUploadStatus(fileUploadListener,
						Status.UNSTARTED);
				// Add progress listener
				fileUpload.setProgressListener(fileUploadListener);
				// This needs an ID stored by an earlier requestUploadID call. Without one,
				// unboxing the null attribute throws, and the outer catch answers 500.
				int fileUploadId = (Integer) request.getSession().getAttribute("fileUploadId");
				uploadStatuses.put(fileUploadId, fileUploadStatus);

				// Get the items
				boolean extractArchivedFiles = false;
				File destinationDirectory = tempUploadDir;

				// (2) Parse the request
				fileUploadStatus.status = Status.UPLOADING;
				// This reads the whole request body while the listener records progress. Status
				// stays UPLOADING until parsing returns.
				List<FileItem> items = fileUpload.parseRequest(request);

				// (2a) Deal with arguments in the request before uploading
				// since we need to know details
				for (FileItem item : items) {
					// Form fields are read in a separate pass before any file is written, so the
					// destination and the extract flag apply to every file whatever the field
					// order.
					String fieldName = item.getFieldName();
					if (item.isFormField()) {
						String value = Streams.asString(item.getInputStream());
						if ("uploadFile_extractArchiveContents".equals(fieldName)) {
							if ("true".equals(value)) {
								extractArchivedFiles = true;
							}
						} else if ("uploadFile_fileDestination".equals(fieldName)) {
							try {
								File requestedDirectory = new File(uploadDirectoryPrefix
										+ File.separator + value);
								// A destination that resolves outside uploads, such as "../x", is
								// rejected here, and the request fails.
								if (!isInsideDirectory(new File(uploadDirectoryPrefix),
										requestedDirectory)) {
									throw new IllegalArgumentException(uploadDirectoryPrefix
											+ File.separator + value + " is not inside "
											+ uploadDirectoryPrefix);
								}
								destinationDirectory = requestedDirectory;
								destinationDirectory.mkdirs();
								if (!destinationDirectory.isDirectory()) {
									throw new IllegalArgumentException(uploadDirectoryPrefix
											+ File.separator + value + " is not a directory!!");
								}
							} catch (Exception ex) {
								for (FileItem i : items) {
									i.delete();
								}
								throw ex;
							}
						} else {
							System.err.println("Unexpected argument: " + fieldName);
						}
					}
				}

				// (2b) Process the actual file uploads
				SortedSet<String> uploadedFiles = new TreeSet<String>();
				for (FileItem item : items) {
					item.getFieldName();
					if (!item.isFormField()) {
						File newFile = new File(
								destinationDirectory.getPath() + File.separator + item.getName());
						// This rejects names that escape the destination, and names that resolve
						// to the destination itself, such as "" or ".".
						if (!isInsideDirectory(destinationDirectory, newFile)
								|| newFile.getCanonicalPath().equals(
										destinationDirectory.getCanonicalPath())) {
							for (FileItem i : items) {
								i.delete();
							}
							throw new IOException("Invalid file name: " + item.getName());
						}
						// Write the file, then check whether we should try and
						// extract it as an archive.
						fileUploadStatus.status = Status.MOVING;
						DataExporter.writeStreamToFile(item.getInputStream(), newFile, true);

						// A file that ZipFile cannot open fails in the constructor and is kept as
						// uploaded.
						if (extractArchivedFiles) {
							// Try to read the zip file; it is closed however the extraction ends.
							try (ZipFile zf = new ZipFile(newFile)) {
								// If we've succeeded, extract it, add the
								// extracted files.
								fileUploadStatus.status = Status.EXTRACTING;
								Enumeration<? extends ZipEntry> entries = zf.entries();
								while (entries.hasMoreElements()) {
									ZipEntry entry = entries.nextElement();
									if (entry.isDirectory()) {
										continue;
									}
									File extractedFile = new File(
											destinationDirectory.getPath() + File.separator
													+ entry.getName());
									// Skip entries that would land outside the
									// destination directory.
									if (!extractedFile.getCanonicalPath().startsWith(
											destinationDirectory.getCanonicalPath() + File.separator)) {
										continue;
									}
									DataExporter.writeStreamToFile(zf.getInputStream(entry),
											extractedFile, true);
									// Stream will be closed and decompression
									// will have been done
									uploadedFiles.add(extractedFile.getPath());
								}
								zf.close();

								// Extraction was successful, delete the
								// original, add extracted files
								newFile.delete();
							} catch (Exception e) {
								// No need, we're just going to add the file
								// directly.
								uploadedFiles.add(newFile.getPath());
							}
						} else {
							uploadedFiles.add(newFile.getPath());
						}
					}
					// This removes the temporary disk copy of every item, form fields included.
					item.delete();
				}
				result.accumulate("uploadedFiles", uploadedFiles);
				fileUploadStatus.uploadedFiles = uploadedFiles;
				fileUploadStatus.status = Status.FINISHED;

				result.accumulate("successful", true);
			} else if (paramMap.containsKey("requestUploadID")) {
				response.setContentType("application/json");

				// It didn't even start, reserve an ID so we can track it.
				int fileUploadId = -1;
				// Random ints are drawn until one is not already a key. Any int, including
				// negatives, can become an ID.
				synchronized (uploadStatuses) {
					Random rand = Global.getRandom();
					do {
						fileUploadId = rand.nextInt();
					} while (uploadStatuses.containsKey(fileUploadId));
					// An ID that is reserved but whose upload has not started is RESERVED.
					uploadStatuses.put(fileUploadId, new FileUploadStatus(new FileUploadProgressListener(), Status.RESERVED));
				}
				// Save it in the session, and immediately assign it
				request.getSession().setAttribute("fileUploadId", fileUploadId);
				result.accumulate("successful", true);
			} else if (paramMap.containsKey("getFileUploadProgress")) {
				response.setContentType("application/json");
				// Look up the upload tracked for this session.
				Integer fileUploadId = (Integer) request.getSession().getAttribute("fileUploadId");
				// This is false when the session never reserved an ID.
				if (uploadStatuses.containsKey(fileUploadId)) {
					FileUploadStatus fileUploadStatus = uploadStatuses.get(fileUploadId);

					FileUploadProgressListener listener = fileUploadStatus.progressListener;
					result.accumulate("successful", true);
					result.accumulate("status", fileUploadStatus.status);
					result.accumulate("itemId", listener.getItem());
					// contentLength is -1 both before the first update and when the client sent no
					// length.
					if (listener.isProgressDeterminate()) {
						result.accumulate("isProgressDeterminate", true);
						// Sizes are reported in megabytes of 10^6 bytes. For example, 1,250,000
						// read of 2,500,000 gives 1.25, 2.5 and 50.0 percent.
						result.accumulate("contentLength", listener.getContentLength() / 1000000.0);
						result.accumulate("megabytesRead", listener.getBytesRead() / 1000000.0);
						result.accumulate("percentageComplete", 100
								* ((double) listener.getBytesRead() / listener.getContentLength()));
					} else {
						result.accumulate("isProgressDeterminate", false);
					}
					if (fileUploadStatus.uploadedFiles != null) {
						result.accumulate("uploadedFiles", fileUploadStatus.uploadedFiles);
					}
				} else {
					result.accumulate("successful", false);
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setContentType("application/json");
			result.accumulate("successful", false);
			result.accumulate("errorMessage", e.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		if (ServletFileUpload.isMultipartContent(request) && result.containsKey("successful")
				&& result.getBoolean("successful")) {
			response.getWriter().write(result.toString());
		} else {
			response.getWriter().write(result.toString());
		}
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
	 * separator stops "uploads2" from counting as inside "uploads". The directory itself counts as
	 * inside.
	 */
	public static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Per-upload state, written by the uploading request and read by progress polls through
	 * uploadStatuses.
	 */
	protected static class FileUploadStatus {
		FileUploadProgressListener progressListener;
		Status status;
		SortedSet<String> uploadedFiles;

		public FileUploadStatus(FileUploadProgressListener listener, Status status) {
			this.progressListener = listener;
			this.status = status;
		}
	}

	/**
	 * All fields hold -1 or false until FileUpload calls update for the first time.
	 */
	protected static class FileUploadProgressListener implements ProgressListener {

		long bytesRead = -1;
		long contentLength = -1;
		int item = -1;
		boolean started = false;

		public FileUploadProgressListener() {
			// Empty
		}

		@Override
		public void update(long pBytesRead, long pContentLength, int pItems) {
			started = true;
			bytesRead = pBytesRead;
			contentLength = pContentLength;
			item = pItems;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isProgressDeterminate() {
			return contentLength != -1;
		}

		public long getContentLength() {
			return contentLength;
		}

		public long getBytesRead() {
			return bytesRead;
		}

		public int getItem() {
			return item;
		}
	};

}
