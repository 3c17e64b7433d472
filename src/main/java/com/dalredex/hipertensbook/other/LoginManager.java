package com.dalredex.hipertensbook.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalredex.hipertensbook.interfaces.LoadingInterface;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.network.BookUpdateTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the login, the content and the voucher of the running app, hands the tasks' results to
 * the screens registered under their keys, and checks books being prepared in the background.
 */
public class LoginManager {

	private static final String SALT = "HipertensBook#Salt#2013";
	private static final String SERVER_SALT = "HipertensBook#Server#2013";

	/**
	 * Time between two asks about the books being prepared, in milliseconds.
	 */
	private static final int CHECK_INTERVAL = 30000;

	private static LoginManager instance = null;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public String login = "";
	public String verification = "";
	/** The code of the voucher checked last, which its confirmation sends. */
	public String voucherCode = "";

	private Content content = new Content();
	private Content voucher = null;

	private final HashMap<String, OnDownloadedInterface> downloadedInterfaces = new HashMap<String, OnDownloadedInterface>();
	private final HashMap<String, OnEbookDownloadedInterface> ebookInterfaces = new HashMap<String, OnEbookDownloadedInterface>();
	private final HashMap<String, OnUpdatedInterface> updatedInterfaces = new HashMap<String, OnUpdatedInterface>();
	private LoadingInterface loadingInterface = null;
	private int loading = LoadingInterface.STOP_LOADING;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context checkerContext = null;
	private BookUpdateTask checkerTask = null;

	private LoginManager() {
	}

	// A null interface removes the one registered under the key.
	public void registerOnDownloadedInterface(String key, OnDownloadedInterface odi) {
		register(downloadedInterfaces, key, odi);
	}

	public void registerOnEbookDownloadedInterface(String key, OnEbookDownloadedInterface oedi) {
		register(ebookInterfaces, key, oedi);
	}

	public void registerOnUpdatedInterface(String key, OnUpdatedInterface oui) {
		register(updatedInterfaces, key, oui);
	}

	private static <T> void register(HashMap<String, T> map, String key, T listener) {
		if (listener == null)
			map.remove(key);
		else
			map.put(key, listener);
	}

	public void registerLoadingInterface(LoadingInterface li) {
		loadingInterface = li;
	}

	// The listeners are copied first, so one that unregisters while notified does not break the loop.
	public void notifyOnDownloaded(Content c, int ans_type) {
		for (OnDownloadedInterface odi : new ArrayList<OnDownloadedInterface>(downloadedInterfaces.values()))
			odi.onDownloaded(c, ans_type);
	}

	public void notifyOnEbookDownloaded(File file, String fileName, String status) {
		for (OnEbookDownloadedInterface oedi : new ArrayList<OnEbookDownloadedInterface>(ebookInterfaces.values()))
			oedi.onEbookDownloaded(file, fileName, status);
	}

	public void notifyOnUpdated(Content c, boolean notify) {
		for (OnUpdatedInterface oui : new ArrayList<OnUpdatedInterface>(updatedInterfaces.values()))
			oui.onUpdated(c, notify);
	}

	public void setLoading(int loading) {
		this.loading = loading;
		if (loadingInterface != null)
			loadingInterface.setLoading(loading);
	}

	public int getLoadingValue() {
		return loading;
	}

	/**
	 * With a context the content is also written to the device, and null clears what was saved
	 * there. Content read back from the device comes with no context.
	 */
	public void setContent(Content c, Context ctx) {
		content = c == null ? new Content() : c;
		if (ctx != null) {
			if (c == null)
				StoringManager.getInstance(ctx).clearDB();
			else
				StoringManager.getInstance(ctx).saveContent(c);
		}
	}

	public Content getContent() {
		return content;
	}

	public void setVoucher(Content voucher) {
		this.voucher = voucher;
	}

	public Content getVoucher() {
		return voucher;
	}

	public boolean isLogged() {
		return Content.STATUS_OK.equals(content.status);
	}

	public static String SHA1withSalt(String text) {
		return sha1(text + SALT);
	}

	public static String SHA1withServerSalt(String text) {
		return sha1(text + SERVER_SALT);
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The type, links and sizes of the books that the server sent back replace those of the same
	 * books in the content held, and in the content saved on the device.
	 */
	public void updateBooksType(Content updated, Context ctx) {
		for (Shelf s : updated.shelfs) {
			for (Book b : s.books) {
				Book held = content.getBook(b.id);
				if (held != null) {
					held.type = b.type;
					held.pdf = b.pdf;
					held.pdf_size = b.pdf_size;
					held.epub = b.epub;
					held.epub_size = b.epub_size;
					held.mobi = b.mobi;
					held.mobi_size = b.mobi_size;
				}
			}
		}
		StoringManager.getInstance(ctx).updateContent(updated);
	}

	/**
	 * Every CHECK_INTERVAL the books being prepared are asked about. A running checker is left
	 * as it is.
	 */
	public void startBackgroundChecker(Context ctx) {
		if (checkerContext == null) {
			checkerContext = ctx.getApplicationContext();
			handler.postDelayed(checker, CHECK_INTERVAL);
		}
	}

	public void restartBackgroundChecker(Context ctx) {
		handler.removeCallbacks(checker);
		checkerContext = null;
		startBackgroundChecker(ctx);
	}

	private final Runnable checker = new Runnable() {
		@Override
		public void run() {
			ArrayList<String> ids = content.getTypePreparingBooks();
			if (!ids.isEmpty() && (checkerTask == null || !checkerTask.isWorking())) {
				checkerTask = new BookUpdateTask(checkerContext);
				checkerTask.run(ids);
			}
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};
}
