/*
 * Drives the archival book flow: book 103 is opened from the main screen, the archive button is
 * pressed, and the screen shows sending and then preparing. The test then waits for LoginManager's
 * background checker to report the book ready. A second test checks that an update lacking the
 * shown book closes its screen.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.BookJobTest.shown;
import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ArchiveJobTest extends AppTest {

	@Test
	public void anArchivalBookIsPreparedAndTheCheckerFindsItReady() {
		MainJobTest.openMain();
		BookActivity a = BookJobTest.openBook("103");
		assertTrue(shown(a, R.id.activity_book_type_arch));
		a.findViewById(R.id.activity_book_arch).performClick();
		assertTrue(shown(a, R.id.activity_book_arch_sending));
		// The toast is the first sign that the server took the request, so the test waits for it
		// before reading type 2 from the content held.
		waitFor(() -> text(R.string.service_book_preparing).equals(lastToast()));
		assertTrue(shown(a, R.id.activity_book_type_preparing));
		assertEquals(2, LoginManager.getInstance().getContent().getBook("103").type);

		// waitFor idles the main looper 100 ms at a time, so the checker posted for CHECK_INTERVAL
		// runs on looper time: 30000 ms is reached after 300 rounds, about 3 s of real sleeping,
		// inside the 15 s deadline.
		waitFor(() -> text(R.string.service_book_ready).equals(lastToast()));
		assertTrue(shown(a, R.id.activity_book_download_open_pdf));
		assertEquals("Pobierz PDF (36 kB)", BookJobTest.label(a, R.id.activity_book_download_pdf_txt));
		// updateBooksType writes the answer to the device, so the saved content shows type 0 for
		// 103 and for 105, the other book being prepared.
		Content saved = StoringManager.getInstance(RuntimeEnvironment.getApplication()).loadSavedContent();
		assertEquals(0, saved.getBook("103").type);
		assertEquals(0, saved.getBook("105").type);
		assertTrue(saved.getBook("103").pdf.startsWith("https://"));
	}

	@Test
	public void anUpdateWithoutTheShownBookClosesIt() {
		logIn();
		BookActivity a = BookJobTest.openBook("103");
		// No context is passed, so only the held content is emptied and onUpdated cannot find book
		// 103 there.
		LoginManager.getInstance().setContent(new Content(), null);
		a.onUpdated(new Content(), true);
		assertTrue(a.isFinishing());
	}
}
