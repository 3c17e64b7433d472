/*
 * Unit checks of model and helper rules: XMLResolver's defaults and density-dependent covers,
 * Content and Shelf queries, the grid adapter's padding, and FileManager's versioned names. They
 * also cover how the book and main screens react to server statuses. parse feeds an XML string
 * through a SAX reader into a new XMLResolver for a given density and returns the Content it
 * gathered. book builds a minimal Book.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;

import com.dalredex.hipertensbook.adapter.ContentGridAdapter;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.xml.XMLResolver;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RulesTest extends AppTest {

	static Content parse(String xml, float density) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// The density goes to the resolver because it decides between cover and coverhd.
		XMLResolver resolver = new XMLResolver(density);
		reader.setContentHandler(resolver);
		reader.parse(new InputSource(new StringReader(xml)));
		return resolver.getContent();
	}

	static Book book(String id, String title, int owned) {
		Book b = new Book();
		b.id = id;
		b.title = title;
		b.owned = owned;
		return b;
	}

	@Test
	public void theResolverFillsDefaultsAndTakesTheHdCoverOnlyOnHighDensity() throws Exception {
		// The first shelf and book carry no attributes, so the asserts show defaults: shelf
		// TYPE_IKAMED, book TYPE_ARCH and OWNED_YES. The non-numeric pdfsize zz becomes 0 rather
		// than failing.
		String xml = "<content status=\"ok\"><shelf><book id=\"1\"><title>A</title><cover>http://x/c.png</cover>"
				+ "<coverhd>http://x/hd.png</coverhd><pdfsize>zz</pdfsize></book></shelf><shelf type=\"book\" logo=\"L\"/>"
				+ "<authorisation>abc</authorisation></content>";
		Content c = parse(xml, DisplayMetrics.DENSITY_MEDIUM);
		Shelf first = c.shelfs.get(0);
		assertEquals(Shelf.TYPE_IKAMED, first.type);
		assertEquals(0, first.id);
		// Shelf ids follow document order, 0 then 1.
		assertEquals(1, c.shelfs.get(1).id);
		assertEquals("L", c.shelfs.get(1).logo);
		Book b = first.books.get(0);
		assertEquals(Book.TYPE_ARCH, b.type);
		assertEquals(Book.OWNED_YES, b.owned);
		assertEquals(0, b.pdf_size);
		assertEquals("http://x/c.png", b.cover);
		assertEquals("abc", c.auth);
		// Medium density keeps cover; high density takes coverhd.
		assertEquals("http://x/hd.png", parse(xml, DisplayMetrics.DENSITY_HIGH).shelfs.get(0).books.get(0).cover);
	}

	@Test
	public void contentAndShelfRules() {
		Content c = new Content();
		// With no shelves the owned status is OWNED_STATUS_ALL.
		assertEquals(Content.OWNED_STATUS_ALL, c.getOwnedStatus());
		Shelf s = new Shelf();
		s.logo = "logo";
		// An empty shelf reports zzz. With Zebra and atlas it gives atlas, although Z comes before
		// a in character codes, so the comparison ignores case.
		assertEquals("zzz", s.getFirstTitle());
		s.books.add(book("1", "Zebra", 0));
		s.books.add(book("2", "atlas", 0));
		c.shelfs.add(s);
		assertEquals("atlas", s.getFirstTitle());
		// No owned book gives OWNED_STATUS_NO; one of two owned gives OWNED_STATUS_PART.
		assertEquals(Content.OWNED_STATUS_NO, c.getOwnedStatus());
		s.books.get(0).owned = 1;
		assertEquals(Content.OWNED_STATUS_PART, c.getOwnedStatus());
		// getBookWithAd pairs a book with its shelf's logo and returns a copy, since renaming
		// bwa.b leaves the held book titled Zebra; an unknown id gives null.
		Content.BookWithAd bwa = c.getBookWithAd("1");
		assertEquals("logo", bwa.logo);
		bwa.b.title = "inny";
		assertEquals("Zebra", c.getBook("1").title);
		assertNull(c.getBookWithAd("3"));
	}

	@Test
	public void theGridPadsItsLastRowWithDisabledCells() {
		Content c = new Content();
		Shelf s = new Shelf();
		// Five owned books are added in reverse title order; the adapter's first item is a, so it
		// sorts them.
		for (String t : new String[] { "e", "d", "c", "b", "a" })
			s.books.add(book(t, t, 1));
		c.shelfs.add(s);
		LoginManager.getInstance().setContent(c, null);
		// With 4 per row, 5 books fill one row and one cell of the next, which is padded to 4.
		// That gives a count of 8, position 4 enabled, and 5 to 7 disabled with no item.
		ContentGridAdapter grid = new ContentGridAdapter(RuntimeEnvironment.getApplication(), 4);
		assertEquals(8, grid.getCount());
		assertEquals("a", ((Book) grid.getItem(0)).title);
		assertTrue(grid.isEnabled(4));
		assertFalse(grid.isEnabled(5));
		assertNull(grid.getItem(7));
	}

	@Test
	public void fileNamesTellTheBookAndItsVersion() throws Exception {
		Book b = book("42", "T", 1);
		b.act = 7;
		// The name begins with the book id before an underscore.
		String name = FileManager.createFileName(b, "pdf");
		assertEquals("42", name.split("_")[0]);
		// Nothing is on disk yet, so no file is found.
		assertFalse(FileManager.isFileExists(name, true));
		b.act = 5;
		// A file for version 5 of the same book is created in the folder FileManager gives for the
		// name.
		File older = new File(android.os.Environment.getExternalStorageDirectory() + FileManager.getRootFolder(name),
				FileManager.createFileName(b, "pdf"));
		older.getParentFile().mkdirs();
		older.createNewFile();
		b.act = 7;
		// With true, the version-5 file counts for a version-7 name; with false only the exact
		// name counts. Another extension or id 4 instead of 42 finds nothing, so the id is matched
		// whole.
		assertTrue(FileManager.isFileExists(name, true));
		assertFalse(FileManager.isFileExists(name, false));
		assertFalse(FileManager.isFileExists(FileManager.createFileName(b, "epub"), true));
		assertFalse(FileManager.isFileExists("4_7.pdf", true));
		// The version-7 name resolves to the version-5 file on disk, which isOldVersion reports as
		// old for a book at version 7.
		assertEquals(older, FileManager.getFileFromFileName(name));
		assertTrue(FileManager.isOldVersion(b, older.getName()));
		assertFalse(FileManager.isOldVersion(b, name));
	}

	@Test
	public void theBookScreensAnswersToItsRequests() {
		logIn();
		BookActivity a = BookJobTest.openBook("103");
		Content no = new Content();
		no.status = Content.STATUS_NO;
		// STATUS_NO shows err_book_arch and keeps the screen open. e_login shows err_logpass, sets
		// LOG_OUT_FLAG as the result and finishes the screen.
		a.onDownloaded(no, 0);
		assertEquals(text(R.string.err_book_arch), lastToast());
		assertFalse(a.isFinishing());
		no.status = "e_login";
		a.onDownloaded(no, 0);
		assertEquals(text(R.string.err_logpass), lastToast());
		assertEquals(MainActivity.LOG_OUT_FLAG, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void mainShowsVoucherStatusesWithoutLoggingOut() {
		MainActivity a = MainJobTest.openMain();
		Content c = new Content();
		c.status = Content.STATUS_VOUCHER_USED;
		// A voucher status is shown as a toast, and null content gives err_conn; neither finishes
		// the main screen.
		a.onDownloaded(c, 897607);
		assertEquals(text(R.string.voucher_voucher_used), lastToast());
		a.onDownloaded(null, 897601);
		assertEquals(text(R.string.err_conn), lastToast());
		assertFalse(a.isFinishing());
	}
}
