/*
 * Exercises BookActivity's download screen against PublisherServer. It downloads each of the three
 * formats with progress, opens them through the confirm dialog with and without a reader app, and
 * removes a file. It also covers the notice for an older file, the screen without a mounted card,
 * and downloads stopped by low space or by cancel. The helpers open a book by id and read labels,
 * visibility and the expected file path; other tests reuse them.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalredex.hipertensbook.dialogs.ConfirmDialog;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

public class BookJobTest extends AppTest {

	/**
	 * The book id goes under Book's simple class name, beside an extra named "Content"; setup
	 * takes the activity through create, start and resume.
	 */
	static BookActivity openBook(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
				.putExtra(Book.class.getSimpleName(), id).putExtra("Content", 897601);
		return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
	}

	static String label(BookActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(BookActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * External storage directory, FileManager's root folder and the name, the same path
	 * getFileFromFileName tries first.
	 */
	static File file(String name) {
		return new File(Environment.getExternalStorageDirectory() + FileManager.getRootFolder(name), name);
	}

	@Test
	public void eachFormatDownloadsWithProgressAndIsOpenedAndRemoved() {
		MainActivity main = MainJobTest.openMain();
		GridView grid = (GridView) main.findViewById(R.id.fragment_shelf_gridview);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// Robolectric only records the start for a result, so the recorded intent is used to build
		// BookActivity by hand.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		BookActivity a = Robolectric.buildActivity(BookActivity.class, opened).setup().get();
		assertEquals("Kardiologia kliniczna", label(a, R.id.activity_book_title));
		assertEquals("Jan Kowalski", label(a, R.id.activity_book_author));
		assertEquals("Pobierz PDF (48 kB)", label(a, R.id.activity_book_download_pdf_txt));

		// Each row holds one format's download button, its label, its progress bar, its remove
		// button and the string the label shows once the file is there; types gives the matching
		// extension.
		int[][] views = {
				{ R.id.activity_book_download_pdf_btn, R.id.activity_book_download_pdf_txt, R.id.activity_book_prbar_pdf,
						R.id.activity_book_remove_pdf_btn, R.string.activity_book_open_pdf },
				{ R.id.activity_book_download_epub_btn, R.id.activity_book_download_epub_txt, R.id.activity_book_prbar_epub,
						R.id.activity_book_remove_epub_btn, R.string.activity_book_open_epub },
				{ R.id.activity_book_download_mobi_btn, R.id.activity_book_download_mobi_txt, R.id.activity_book_prbar_mobi,
						R.id.activity_book_remove_mobi_btn, R.string.activity_book_open_mobi } };
		String[] types = { "pdf", "epub", "mobi" };
		Book book = LoginManager.getInstance().getContent().getBook("101");
		for (int i = 0; i < 3; i++) {
			int[] v = views[i];
			File f = file(FileManager.createFileName(book, types[i]));
			a.findViewById(v[0]).performClick();
			// startDownload puts the task in FileManager's map before running it, so the name is
			// there as soon as the click returns.
			assertTrue(FileManager.getInstance().isDownloading(f.getName()));
			waitFor(() -> text(v[4]).equals(label(a, v[1])));
			assertTrue(f.length() > 0);
			// The bar must have passed half way, so progress reached the screen during the
			// download and not only at its end.
			assertTrue(((ProgressBar) a.findViewById(v[2])).getProgress() > 50);
			assertTrue(shown(a, v[3]));
		}
		// The shelf cell's icon is set by a task off the UI thread, so the test waits for it
		// instead of checking at once.
		waitFor(() -> MainJobTest.iconOf(grid.getChildAt(2), R.id.book_item_status_icon) == R.drawable.ic_downloaded);

		// With checkActivities(true), Robolectric throws when no activity resolves an intent, as
		// on a phone without an epub reader, so the first confirm ends in the app error toast. The
		// second confirm runs with it off, and the started intent is the market link for the
		// reader app named in the strings.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.findViewById(R.id.activity_book_download_epub_btn).performClick();
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_confirm_b1).performClick();
		assertEquals(text(R.string.dialog_confirm_app_error), lastToast());
		a.findViewById(R.id.activity_book_download_epub_btn).performClick();
		dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		dialog.findViewById(R.id.dialog_confirm_b1).performClick();
		assertEquals("market://details?id=" + text(R.string.dialog_confirm_epub_app), nextStarted().getData().toString());

		// After removal the label offers the download again with the size.
		a.findViewById(R.id.activity_book_remove_pdf_btn).performClick();
		assertFalse(file(FileManager.createFileName(book, "pdf")).exists());
		assertEquals("Pobierz PDF (48 kB)", label(a, R.id.activity_book_download_pdf_txt));
	}

	@Test
	public void aNewerVersionOnTheServerShowsTheOldVersionNotice() throws Exception {
		logIn();
		Book book = LoginManager.getInstance().getContent().getBook("102");
		File old = file(FileManager.createFileName(book, "epub"));
		old.getParentFile().mkdirs();
		old.createNewFile();
		// Raising the held book's act after the file exists makes that file one version older, so
		// isOldVersion is true for it, while getFileFromFileName still finds it as the same book's
		// file.
		book.act++;
		BookActivity a = openBook("102");
		assertTrue(shown(a, R.id.activity_book_old_epub));
		assertFalse(shown(a, R.id.activity_book_old_pdf));
		// The label still offers to open, because a file of any version counts.
		assertEquals(text(R.string.activity_book_open_epub), label(a, R.id.activity_book_download_epub_txt));
	}

	@Test
	public void withoutACardOnlyTheNoticeShows() {
		logIn();
		// The state changes after logIn, so the login itself ran with a card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		BookActivity a = openBook("101");
		assertTrue(shown(a, R.id.activity_book_no_external));
		assertFalse(shown(a, R.id.activity_book_type_download_open));
	}

	@Test
	public void aCancelledOrTooLargeDownloadLeavesNoFile() {
		logIn();
		BookActivity a = openBook("101");
		// 10 available blocks of Robolectric's 4096 bytes are 40 kB, less than the 48 kB pdf, so
		// the download ends with the no-memory toast.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		a.findViewById(R.id.activity_book_download_pdf_btn).performClick();
		waitFor(() -> text(R.string.service_no_memory).equals(lastToast()));
		// onEbookDownloaded drops the name from the map on failure too, so no entry is left
		// behind.
		assertFalse(FileManager.getInstance().isDownloading("101_1356998400.pdf"));
		assertFalse(file("101_1356998400.pdf").exists());

		// The paused executor holds the task's background work until runAll, so the cancel click
		// lands while the downloading view is up.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		a.findViewById(R.id.activity_book_download_pdf_btn).performClick();
		assertTrue(shown(a, R.id.activity_book_download_open_pdf_downloading));
		a.findViewById(R.id.activity_book_download_open_pdf_downloading_cancel).performClick();
		executor.runAll();
		// The cancelled download leaves no file, and the label returns to its download form.
		waitFor(() -> text(R.string.service_canceled).equals(lastToast()));
		assertFalse(file("101_1356998400.pdf").exists());
		assertEquals("Pobierz PDF (48 kB)", label(a, R.id.activity_book_download_pdf_txt));
	}
}
