package com.dalredex.hipertensbook.other;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.dalredex.hipertensbook.interfaces.DownloadingInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.network.FileDownloaderTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names the e-book files, finds them on external storage and keeps the downloads that are
 * running. A file is named "<book id>_<act>.<type>", so the name tells the book and its version.
 */
public class FileManager {

	private static final String ROOT_FOLDER = "/HipertensBook";

	private static FileManager instance = null;

	public static synchronized FileManager getInstance() {
		if (instance == null)
			instance = new FileManager();
		return instance;
	}

	// Read by the adapters' icon tasks off the UI thread.
	private final Map<String, FileDownloaderTask> downloads = new ConcurrentHashMap<String, FileDownloaderTask>();

	private DownloadingInterface downloadingInterface = null;
	private String diBookId = "";

	private FileManager() {
	}

	public static String createFileName(Book b, String type) {
		return b.id + "_" + b.act + "." + type;
	}

	public static String getRootFolder(String fileName) {
		return ROOT_FOLDER;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static File getRoot() {
		return new File(Environment.getExternalStorageDirectory() + ROOT_FOLDER);
	}

	/**
	 * With anyVersion, a file of any version of the same book and type counts.
	 */
	public static boolean isFileExists(String fileName, boolean anyVersion) {
		if (anyVersion)
			return getFileFromFileName(fileName).exists();
		return new File(getRoot(), fileName).exists();
	}

	/**
	 * The file of that name, else the same book's file of another version, else the file of that
	 * name that does not exist yet.
	 */
	public static File getFileFromFileName(String fileName) {
		File file = new File(getRoot(), fileName);
		if (!file.exists()) {
			String prefix = fileName.substring(0, fileName.indexOf('_') + 1);
			String suffix = fileName.substring(fileName.lastIndexOf('.'));
			File[] files = getRoot().listFiles();
			if (files != null)
				for (File f : files)
					if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix))
						return f;
		}
		return file;
	}

	/**
	 * True when the file is of a version older than the book's act.
	 */
	public static boolean isOldVersion(Book b, String fileName) {
		try {
			long act = Long.parseLong(fileName.substring(fileName.indexOf('_') + 1, fileName.lastIndexOf('.')));
			return act < b.act;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Returns false when that file is being downloaded already.
	 */
	public boolean startDownload(String url, String fileName, int sizeKB, Context ctx) {
		if (downloads.containsKey(fileName))
			return false;
		FileDownloaderTask task = new FileDownloaderTask(fileName, sizeKB, ctx.getApplicationContext());
		downloads.put(fileName, task);
		task.run(url);
		return true;
	}

	public boolean isDownloading(String fileName) {
		return downloads.containsKey(fileName);
	}

	public void cancelDownloading(String fileName) {
		FileDownloaderTask task = downloads.get(fileName);
		if (task != null)
			task.cancel(true);
	}

	public void bye() {
		for (FileDownloaderTask task : new ArrayList<FileDownloaderTask>(downloads.values()))
			task.cancel(true);
		downloads.clear();
	}

	/**
	 * The download of fileName is over; a failed one shows its status.
	 */
	public void onEbookDownloaded(File file, String fileName, String status, Context ctx) {
		downloads.remove(fileName);
		if (status != null && status.length() > 0)
			Toast.makeText(ctx, status, Toast.LENGTH_SHORT).show();
	}

	public void registerDownloadingInterface(DownloadingInterface di, String bookId) {
		downloadingInterface = di;
		diBookId = bookId;
	}

	public String getDI_bookId() {
		return diBookId;
	}

	public void notifyDownloadingInterface(int percent, String type) {
		if (downloadingInterface == null)
			return;
		if (type.equals("pdf"))
			downloadingInterface.progressPdf(percent);
		else if (type.equals("epub"))
			downloadingInterface.progressEpub(percent);
		else if (type.equals("mobi"))
			downloadingInterface.progressMobi(percent);
	}
}
