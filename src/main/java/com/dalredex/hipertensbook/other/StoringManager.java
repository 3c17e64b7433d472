/*
 * Stores the app's catalog of shelves, books and their images in a local SQLite database, and
 * keeps the last login and verification string in SharedPreferences while mirroring both into
 * LoginManager. getInstance hands out one lazily created shared instance. saveContent wipes all
 * three tables and writes the given Content back, along with whatever bitmaps ImageDownloader
 * currently holds. loadSavedContent rebuilds a Content from the tables and pushes the stored
 * bitmaps back into ImageDownloader. Images are keyed by their URL and stored as PNG bytes, and
 * every database method other than the SQLiteOpenHelper callbacks is synchronized on the instance.
 */
package com.dalredex.hipertensbook.other;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.network.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class StoringManager extends SQLiteOpenHelper{

	/**
	 * Preference file name and the two keys the login helpers below read and write.
	 */
	private final static String PREFS_NAME = "AmgenPrefs";
	private final static String LOGIN = "Login";
	private final static String VERIFICATION = "Token";
	
	/**
	 * Raising this version makes onUpgrade drop and recreate every table, so all stored shelves,
	 * books and images are lost.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "AmgenDB";
	
	private static final String DB_TABLE_SHELFS = "AmgenShelfs";
	private static final String DB_TABLE_BOOKS = "AmgenBooks";
	private static final String DB_TABLE_IMAGES = "AmgenImages";

	/**
	 * The ShelfID column name is also used in the books table, where it links each book row to its
	 * shelf.
	 */
	private static final String DB_SHELF_ID = "ShelfID";
	private static final String DB_SHELF_LOGO = "LogoLink";
	private static final String DB_SHELF_AD_LOGO = "AdLogoLink";
	private static final String DB_SHELF_TYPE = "type";
	
	private static final String DB_BOOK_ID = "BookID";
	private static final String DB_BOOK_TYPE = "BookType";
	private static final String DB_BOOK_TITLE = "Title";
	private static final String DB_BOOK_COVER = "Cover";
	private static final String DB_BOOK_TIME = "Time";
	private static final String DB_BOOK_ACT = "Act";
	private static final String DB_BOOK_AUTHOR = "Author";
	private static final String DB_BOOK_ISBN = "ISBN";
	private static final String DB_BOOK_PUB = "Publisher";
	private static final String DB_BOOK_YEAR = "Year";
	private static final String DB_BOOK_DESC = "Desc";
	private static final String DB_BOOK_AD_LOGO = "AdLogoBitmap";
	private static final String DB_BOOK_PDF_LINK = "pdf";
	private static final String DB_BOOK_PDF_SIZE = "pdfSize";
	private static final String DB_BOOK_EPUB_LINK = "epub";
	private static final String DB_BOOK_EPUB_SIZE = "epubSize";
	private static final String DB_BOOK_MOBI_LINK = "mobi";
	private static final String DB_BOOK_MOBI_SIZE = "mobiSize";

	/**
	 * The bitmap column is declared TEXT in onCreate but receives PNG byte arrays; SQLite keeps
	 * blob values as given whatever the column's declared type.
	 */
	private static final String DB_IMAGE_LINK = "imageLink";
	private static final String DB_IMAGE_BITMAP = "imageBitmap";
	
	/**
	 * Created on the first getInstance call with that call's context; contexts passed on later
	 * calls are ignored.
	 */
	private static StoringManager sm;
	
	public static synchronized StoringManager getInstance(Context c) {
		if (sm == null) {
			sm = new StoringManager(c);
		}	
		return sm;
	}
	
	/**
	 * Returns "" when no login was ever saved, and overwrites LoginManager's login field with the
	 * stored value as a side effect.
	 */
	public static String getLastLogin(Context c) {
		
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		LoginManager.getInstance().login = sp.getString(LOGIN, "");
		
		return LoginManager.getInstance().login;
	}
	
	/**
	 * The in-memory LoginManager value changes before the write, and commit writes synchronously,
	 * so a false result means only the stored copy was not updated.
	 */
	public static boolean setLastLogin(Context c, String login) {
		
		LoginManager.getInstance().login = login;
		
		SharedPreferences.Editor spe = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		spe.putString(LOGIN, login);
	
		return spe.commit();
	}
	
	/**
	 * Returns "" when nothing was saved, and refreshes LoginManager's verification field with the
	 * stored value.
	 */
	public static String getVerification(Context c) {
		
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		LoginManager.getInstance().verification = sp.getString(VERIFICATION, "");
		
		return LoginManager.getInstance().verification;
	}
	
	/**
	 * Same order as setLastLogin: memory first, then a synchronous commit whose result is
	 * returned.
	 */
	public static boolean setVerification(Context c, String verification) {
		
		LoginManager.getInstance().verification = verification;
		
		SharedPreferences.Editor spe = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		spe.putString(VERIFICATION, verification);
			
		return spe.commit();
	}
	
	/**
	 * Passes no cursor factory; the database file is only opened or created on the first
	 * get*Database call.
	 */
	public StoringManager(Context context) {
		
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Returns null only when no database could be obtained; otherwise it returns a Content with
	 * status "ok", whose shelf list is empty if the tables are empty. Each shelf row triggers its
	 * own query for the books carrying that shelf's id.
	 */
	public synchronized Content loadSavedContent() {

		Content c = null;
		
		SQLiteDatabase base = this.getWritableDatabase();
		
		if (base != null) {
		
			c = new Content();
  
		    Cursor shelfs = base.rawQuery("SELECT * FROM " + DB_TABLE_SHELFS, null);
		     
		    if (shelfs.moveToFirst()) {
		    	
		        do {  		        	

		        	Shelf s = new Shelf();
		        	
		        	s.id = shelfs.getInt(shelfs.getColumnIndex(DB_SHELF_ID));
		        	
		        	s.logo = shelfs.getString(shelfs.getColumnIndex(DB_SHELF_LOGO));
		        	// getBitmap yields null for a null or invalid URL or one with no stored data,
		        	// which skips the cache put below.
		        	Bitmap logo = getBitmap(s.logo); 
		        	
		        	s.ad_logo = shelfs.getString(shelfs.getColumnIndex(DB_SHELF_AD_LOGO));
		        	Bitmap ad_logo_shelf = getBitmap(s.ad_logo);
		        	
		        	s.type = shelfs.getString(shelfs.getColumnIndex(DB_SHELF_TYPE));
		        	
		        	if (logo != null)
		        		ImageDownloader.getInstance().putBitmap(s.logo, logo);
		        	
		        	if (ad_logo_shelf != null) 
		        		ImageDownloader.getInstance().putBitmap(s.ad_logo, ad_logo_shelf);
		    	
			    	// s.id is an int, so it is concatenated as a plain number; there is no ORDER
			    	// BY, so books come back in whatever order SQLite returns them.
			    	Cursor books = base.rawQuery("SELECT * FROM " + DB_TABLE_BOOKS + " WHERE ShelfID=" + String.valueOf(s.id), null);
		     
			    	if (books.moveToFirst()) {
			    	
			        	do {  	
			        	
			        		Book b = new Book();
			        		
			        		b.id = books.getString(books.getColumnIndex(DB_BOOK_ID));
			        		
			        		b.type = books.getInt(books.getColumnIndex(DB_BOOK_TYPE));
			        		
			        		b.title = books.getString(books.getColumnIndex(DB_BOOK_TITLE));
			        		
			        		b.cover = books.getString(books.getColumnIndex(DB_BOOK_COVER));
			        		Bitmap cover = getBitmap(b.cover);
			        		
			        		b.ad_logo = books.getString(books.getColumnIndex(DB_BOOK_AD_LOGO)); 
			        		Bitmap ad_logo_book = getBitmap(b.ad_logo);
			        		
			        		b.time = books.getLong(books.getColumnIndex(DB_BOOK_TIME));
			        		
			        		b.act = books.getLong(books.getColumnIndex(DB_BOOK_ACT));
				        		
			        		b.author = books.getString(books.getColumnIndex(DB_BOOK_AUTHOR));
				        		
			        		b.isbn = books.getString(books.getColumnIndex(DB_BOOK_ISBN));
				        		
			        		b.pub = books.getString(books.getColumnIndex(DB_BOOK_PUB));
				        		
			        		b.year = books.getString(books.getColumnIndex(DB_BOOK_YEAR));
				        		
			        		b.desc = books.getString(books.getColumnIndex(DB_BOOK_DESC));
				        		
			        		b.pdf = books.getString(books.getColumnIndex(DB_BOOK_PDF_LINK));
				        		
			        		b.pdf_size = books.getInt(books.getColumnIndex(DB_BOOK_PDF_SIZE));
			        		
			        		b.epub = books.getString(books.getColumnIndex(DB_BOOK_EPUB_LINK));
				        		
			        		b.epub_size = books.getInt(books.getColumnIndex(DB_BOOK_EPUB_SIZE));
			        		
			        		b.mobi = books.getString(books.getColumnIndex(DB_BOOK_MOBI_LINK));
				        		
			        		b.mobi_size = books.getInt(books.getColumnIndex(DB_BOOK_MOBI_SIZE));
			        		
			        		if (cover != null)
			        			ImageDownloader.getInstance().putBitmap(b.cover, cover);
			        		
			        		if (ad_logo_book != null)
			        			ImageDownloader.getInstance().putBitmap(b.ad_logo, ad_logo_book);
			        		
			        		s.books.add(b);
					        		
					    } while (books.moveToNext());
					     
					}
			    	// Each shelf's book cursor is closed before the next shelf is read.
			    	books.close();
		        	
					c.shelfs.add(s);
					
		         } while (shelfs.moveToNext());
		     }		    
		    shelfs.close();
		     
		    c.status = "ok";
		    
		    // Closing here means the next helper call reopens the database.
		    base.close();
		}
	    
	    return c;
	}
	
	/**
	 * Replaces the whole stored catalog: all three tables are emptied first, so a shelf or book
	 * missing from c disappears from storage. Shelves are written in one pass and their books in a
	 * second, with each book row tagged with its shelf's id for loadSavedContent to regroup.
	 */
	public synchronized void saveContent(Content c) {

		
		if (c == null)
			return;
		
		SQLiteDatabase base = this.getWritableDatabase();
		
		if (base == null)
			return;
		
		base.delete(DB_TABLE_BOOKS, null, null);
		
		base.delete(DB_TABLE_SHELFS, null, null);
		
		// The images table is cleared too, so afterwards it only holds bitmaps ImageDownloader
		// still has; insertImage returns false and writes nothing for a null bitmap.
		base.delete(DB_TABLE_IMAGES, null, null);
		
		int i, j;
		
		for (i = 0; i < c.shelfs.size(); i++) {
		
			Shelf s = c.shelfs.get(i);
			
			ContentValues shelf_values = new ContentValues();
			
			shelf_values.put(DB_SHELF_ID, s.id);
			shelf_values.put(DB_SHELF_LOGO, s.logo);
			shelf_values.put(DB_SHELF_AD_LOGO, s.ad_logo);
			shelf_values.put(DB_SHELF_TYPE, s.type);
			
			base.insert(DB_TABLE_SHELFS, null, shelf_values);
			
			// base is open and writable here, so insertImage uses it without closing it; a URL
			// already stored with data earlier in this save is left as is, so shared images are
			// stored once.
			insertImage(s.logo, ImageDownloader.getInstance().getStoredBitmap(s.logo), base);
			insertImage(s.ad_logo, ImageDownloader.getInstance().getStoredBitmap(s.ad_logo), base);
		}
		
		for (i = 0; i < c.shelfs.size(); i++) {
			
			Shelf s = c.shelfs.get(i);
			
			for (j = 0; j < s.books.size(); j++) {
				
				Book b = s.books.get(j);
				
				ContentValues book_values = new ContentValues();
				
				book_values.put(DB_BOOK_ID, b.id);
				book_values.put(DB_BOOK_TYPE, b.type);
				book_values.put(DB_SHELF_ID, s.id);
				book_values.put(DB_BOOK_TITLE, b.title);
				book_values.put(DB_BOOK_COVER, b.cover);
				book_values.put(DB_BOOK_AD_LOGO, b.ad_logo);
				book_values.put(DB_BOOK_TIME, b.time);
				book_values.put(DB_BOOK_ACT, b.act);
				book_values.put(DB_BOOK_AUTHOR, b.author);
				book_values.put(DB_BOOK_ISBN, b.isbn);
				book_values.put(DB_BOOK_PUB, b.pub);
				book_values.put(DB_BOOK_YEAR, b.year);
				book_values.put(DB_BOOK_DESC, b.desc);
				book_values.put(DB_BOOK_PDF_LINK, b.pdf);
				book_values.put(DB_BOOK_PDF_SIZE, b.pdf_size);
				book_values.put(DB_BOOK_EPUB_LINK, b.epub);
				book_values.put(DB_BOOK_EPUB_SIZE, b.epub_size);
				book_values.put(DB_BOOK_MOBI_LINK, b.mobi);
				book_values.put(DB_BOOK_MOBI_SIZE, b.mobi_size);

				base.insert(DB_TABLE_BOOKS, null, book_values);
				
				insertImage(b.cover, ImageDownloader.getInstance().getStoredBitmap(b.cover), base);
				insertImage(b.ad_logo, ImageDownloader.getInstance().getStoredBitmap(b.ad_logo), base);
			}
		}
		
		base.close();
		
		
	}
	
	/**
	 * Changes only the type and the three download links and sizes of book rows matched by BookID.
	 * Titles, covers, shelves and the other columns stay as stored. A book absent from the table
	 * matches no row and is not inserted. Null books are skipped.
	 */
	public synchronized void updateContent(Content c) {
		
		if (c == null)
			return;
		
		SQLiteDatabase base = this.getWritableDatabase();
		
		if (base == null)
			return;
		
		for (Shelf s : c.shelfs) {
			
			for (Book b : s.books) {
				
				if (b != null) {
				
					String strFilter = DB_BOOK_ID + "=?";
					
					ContentValues args = new ContentValues();
					
					args.put(DB_BOOK_TYPE, b.type);
					args.put(DB_BOOK_PDF_LINK, b.pdf);
					args.put(DB_BOOK_PDF_SIZE, b.pdf_size);
					args.put(DB_BOOK_EPUB_LINK, b.epub);
					args.put(DB_BOOK_EPUB_SIZE, b.epub_size);
					args.put(DB_BOOK_MOBI_LINK, b.mobi);
					args.put(DB_BOOK_MOBI_SIZE, b.mobi_size);
					
					// Every row with this BookID gets the values, so the same id on two shelves is
					// updated in both places.
					base.update(DB_TABLE_BOOKS, args, strFilter, new String[] { String.valueOf(b.id) });
				}
				
			}
		}
		

		base.close();
	}
	
	
	/**
	 * Returns true when it inserted a new row or filled a row that had no data. It returns false
	 * when the bitmap is null, no database is available, or the URL already has data; existing
	 * data is never replaced. If the caller's handle is null, closed or read-only, it opens its
	 * own and closes it afterwards.
	 */
	public synchronized boolean insertImage(String url, Bitmap bitmap, SQLiteDatabase base) {
		
		if (bitmap == null)
			return false;
		
		boolean closeBase = false;
		
		if (base == null || !base.isOpen() || base.isReadOnly()) {
			base = getWritableDatabase();
			closeBase = true;
		}
			
		if (base == null)
    		return false;
		
		int affectedRows = 0;

		// Only the first matching row is checked.
		Cursor images = base.rawQuery("SELECT " + DB_IMAGE_BITMAP + " FROM " + DB_TABLE_IMAGES + " WHERE " + DB_IMAGE_LINK + "=?", new String[] { String.valueOf(url) });
		 
		if (images.moveToFirst()) {

			byte[] images_bytes_readed = images.getBlob(images.getColumnIndex(DB_IMAGE_BITMAP));
			
			// an existing row without image data gets filled in
			if (images_bytes_readed == null) {
				
				String imageFilter = DB_IMAGE_LINK + "=?";
				
				ContentValues imageArgs = new ContentValues();
				
				ByteArrayOutputStream image_stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, image_stream);
				byte[] image_bytes = image_stream.toByteArray();
				
				imageArgs.put(DB_IMAGE_BITMAP, image_bytes);
				
				affectedRows += base.update(DB_TABLE_IMAGES, imageArgs, imageFilter, new String[] { String.valueOf(url) });
				
					
			}
			
		} else {
			
			ContentValues image_values = new ContentValues();
			
			image_values.put(DB_IMAGE_LINK, url);
			
			ByteArrayOutputStream image_stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, image_stream);
			byte[] image_bytes = image_stream.toByteArray();
			image_values.put(DB_IMAGE_BITMAP, image_bytes);

			base.insert(DB_TABLE_IMAGES, null, image_values);
			
			// Counted as one change without checking insert's return value.
			affectedRows++;
		}
		images.close();
			
		
		// Only a handle opened here is closed, so a caller such as saveContent can keep using its
		// own across many calls.
		if (closeBase)
			base.close();
			
		return (affectedRows != 0);

	}
	
	/**
	 * Builds a URL-to-bitmap map of every image row that has both a URL and data. An empty map
	 * comes back when no database is available. The database is left open.
	 */
	public synchronized HashMap<String, Bitmap> getAllImages() {
		
		SQLiteDatabase base = getReadableDatabase();
		
		if (base == null)
			return new HashMap<String, Bitmap>();
		
		HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
		
		Cursor images_books = base.rawQuery("SELECT * FROM " + DB_TABLE_IMAGES, null);
		 
		if (images_books.moveToFirst()) {

			do {
				
				byte[] bytes = images_books.getBlob(images_books.getColumnIndex(DB_IMAGE_BITMAP));
				String url = images_books.getString(images_books.getColumnIndex(DB_IMAGE_LINK));
		
				// decodeByteArray returns null for bytes it cannot decode, so such a URL maps to
				// null.
				if (bytes != null && url != null)
					bitmaps.put(url, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
	    		
			} while (images_books.moveToNext());
		}
		images_books.close();
		
		
		return bitmaps;
	}
	
	/**
	 * Returns null for a null URL, one URLUtil rejects, or one with no row or no data; otherwise
	 * it decodes the first matching row. The database is left open.
	 */
	public synchronized Bitmap getBitmap(String url) {
		
		if (url == null || !URLUtil.isValidUrl(url))
			return null;
		
		Bitmap bitmap = null;
		
		SQLiteDatabase base = getReadableDatabase();
		
		if (base == null)
			return bitmap;
		
		Cursor images = base.rawQuery("SELECT " + DB_IMAGE_BITMAP + " FROM " + DB_TABLE_IMAGES + " WHERE " + DB_IMAGE_LINK + "=?", new String[] { url });
		 
		if (images.moveToFirst()) {

			byte[] images_bytes_readed = images.getBlob(images.getColumnIndex(DB_IMAGE_BITMAP));
			
			if (images_bytes_readed != null)
				bitmap = BitmapFactory.decodeByteArray(images_bytes_readed, 0, images_bytes_readed.length);	
		}
		images.close();
		
		return bitmap;
	}
	
	/**
	 * Empties all three tables while keeping their schema, then closes the database.
	 */
	public synchronized void clearDB() {
		SQLiteDatabase base = getReadableDatabase();
		
		if (base != null) {
			base.delete(DB_TABLE_BOOKS, null, null);
			
			base.delete(DB_TABLE_SHELFS, null, null);
			
			base.delete(DB_TABLE_IMAGES, null, null);
			
			base.close();
		}
		
		
	}
		
	/**
	 * Called by SQLiteOpenHelper when the database file is first created. The tables have no keys
	 * or constraints, so duplicate ids or URLs can coexist; methods here look rows up by id or URL
	 * and act on every match or the first one.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	    db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_SHELFS + 
	            " (" + DB_SHELF_ID +" INTEGER, " + 
	            DB_SHELF_TYPE + " TEXT, " + 
	            DB_SHELF_LOGO + " TEXT, " +
	            DB_SHELF_AD_LOGO + " TEXT)");		
		
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_BOOKS + 
	            " (" + DB_BOOK_ID + " TEXT, " + 
	            DB_BOOK_TYPE + " INTEGER, " + 
	            DB_SHELF_ID + " INTEGER, " + 
	            DB_BOOK_TITLE + " TEXT, " +
	            DB_BOOK_COVER + " TEXT, " +
	            DB_BOOK_TIME + " INTEGER, " +
	            DB_BOOK_ACT + " INTEGER, " +
	            DB_BOOK_AUTHOR + " TEXT, " +
	            DB_BOOK_ISBN + " TEXT, " +
	            DB_BOOK_PUB + " TEXT, " +
	            DB_BOOK_YEAR + " TEXT, " +
	            DB_BOOK_DESC + " TEXT, " +
	            DB_BOOK_AD_LOGO + " TEXT, " +
	            DB_BOOK_PDF_LINK + " TEXT, " +
	            DB_BOOK_PDF_SIZE + " INTEGER, " +
	            DB_BOOK_EPUB_LINK + " TEXT, " +
	            DB_BOOK_EPUB_SIZE + " INTEGER, " +
	            DB_BOOK_MOBI_LINK + " TEXT, " +
	            DB_BOOK_MOBI_SIZE + " INTEGER)");
	    
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_IMAGES + 
	            " (" + DB_IMAGE_LINK + " TEXT, " + DB_IMAGE_BITMAP + " TEXT)");
	}

	/**
	 * Ignores both version numbers: any upgrade drops every table and recreates it empty through
	 * onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_SHELFS);
	    db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_BOOKS);
	    db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_IMAGES);
	    onCreate(db);
	}
}
