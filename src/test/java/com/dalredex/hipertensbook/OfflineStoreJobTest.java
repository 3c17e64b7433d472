/*
 * Checks that logged-in content and cover images survive a round trip through StoringManager, and
 * that a type update changes only some fields of books already held. The first test waits for the
 * cover to be stored, drops the in-memory bitmaps and reloads them from the database. Only the
 * stored copy can then pass, and the saved content is compared with LoginManager's live copy. The
 * second test builds a one-shelf update and checks both the live content and the content reloaded
 * from storage.
 */
package com.dalredex.hipertensbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OfflineStoreJobTest extends AppTest {

	@Test
	public void contentAndImagesAreSavedAndReadBack() {
		Context ctx = RuntimeEnvironment.getApplication();
		logIn();
		Book held = LoginManager.getInstance().getContent().getBook("101");
		// The image is not guaranteed to be stored yet, so the test polls until the cover URL has
		// an entry; reading the database sooner could find nothing.
		waitFor(() -> StoringManager.getInstance(ctx).getAllImages().get(held.cover) != null);

		// Clearing first means the bitmap found below can only come from loadImagesFromDatabase,
		// not from the earlier download.
		ImageDownloader.getInstance().clearBitmaps();
		ImageDownloader.getInstance().loadImagesFromDatabase(ctx);
		assertNotNull(ImageDownloader.getInstance().getStoredBitmap(held.cover));

		Content saved = StoringManager.getInstance(ctx).loadSavedContent();
		assertEquals(Content.STATUS_OK, saved.status);
		assertEquals(2, saved.shelfs.size());
		// Shelf order must be kept as well: each saved shelf's type has to match the live shelf at
		// the same index.
		for (int i = 0; i < 2; i++)
			assertEquals(LoginManager.getInstance().getContent().shelfs.get(i).type, saved.shelfs.get(i).type);
		Book b = saved.getBook("101");
		assertEquals(held.title, b.title);
		assertEquals(held.act, b.act);
		assertEquals(held.pdf, b.pdf);
		assertEquals(held.mobi_size, b.mobi_size);
		assertEquals(held.isbn, b.isbn);
	}

	@Test
	public void anUpdateChangesOnlyTheTypeLinksAndSizesOfStoredBooks() {
		Context ctx = RuntimeEnvironment.getApplication();
		logIn();
		Content update = new Content();
		Shelf s = new Shelf();
		Book b = new Book();
		b.id = "103";
		b.type = Book.TYPE_BOOK;
		b.title = "Inny tytuł";
		b.pdf = "https://www.m.publisher.example/file.phtml?b=103&f=pdf";
		b.pdf_size = 99;
		s.books.add(b);
		Book unknown = new Book();
		unknown.id = "999";
		// This id is not in the held content; the asserts below expect it to be ignored, not
		// added.
		s.books.add(unknown);
		update.shelfs.add(s);
		LoginManager.getInstance().updateBooksType(update, ctx);

		// The same checks run on the live content and on the reloaded one, so the update has to
		// reach both memory and storage.
		for (Content c : new Content[] { LoginManager.getInstance().getContent(), StoringManager.getInstance(ctx).loadSavedContent() }) {
			Book stored = c.getBook("103");
			assertEquals(Book.TYPE_BOOK, stored.type);
			assertEquals(99, stored.pdf_size);
			assertEquals(b.pdf, stored.pdf);
			// The update carried another title, yet the stored title is unchanged: only the type,
			// the pdf link and the pdf size are taken over.
			assertEquals("Farmakoterapia nadciśnienia", stored.title);
			assertNull(c.getBook("999"));
		}
	}
}
