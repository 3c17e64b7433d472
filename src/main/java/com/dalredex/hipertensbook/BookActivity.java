/*
 * Shows one book as a dialog-style window and lets the user download, open, delete or cancel its
 * PDF, EPUB and MOBI files, or send a single-book update request through BookUpdateTask. onCreate
 * looks the book up by the id passed in the intent, in the voucher data or the main content. It
 * then picks a layout by screen width and fills in the fixed details. resolveUI runs on resume and
 * after every action or callback; it picks which type and storage panels show, and prepareButtons
 * sets each format's row from FileManager's file and download state. While resumed, the activity
 * is registered with LoginManager for result callbacks, and resolveUI registers it with
 * FileManager so download progress reaches the progress bars.
 */
package com.dalredex.hipertensbook;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.dalredex.hipertensbook.dialogs.ConfirmDialog;
import com.dalredex.hipertensbook.interfaces.DownloadingInterface;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Content.BookWithAd;
import com.dalredex.hipertensbook.network.BookUpdateTask;
import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.network.ImageDownloaderTask;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * Klasa obsługuje aktywność szczegółów książki
 * @see View.OnClickListener
 * @see OnDownloadedInterface
 * @see OnEbookDownloadedInterface
 * @see OnUpdatedInterface
 * @see com.dalredex.hipertensbook.interfaces.DownloadingInterface
 */
public class BookActivity extends Activity implements  View.OnClickListener, OnDownloadedInterface, OnEbookDownloadedInterface, OnUpdatedInterface, DownloadingInterface {
		
	/**
	 * Obiekt książki
	 * @see Content.BookWithAd
	 */
	private BookWithAd bookWithAd = null; 
	
	/**
	 * ID książki
	 */
	private String bookId = "";
		
	
	/**
	 * Layout informujący o braku karty SD
	 */
	TextView no_external;
	
	/**
	 * Panel o typie pobranej pozycji
	 */
	TextView type_fragm;
		
	/**
	 * Panel o typie do pobrania
	 */	
	LinearLayout type_download;
			
	/**
	 * Panel o typie udostępnianej pozycji w trakcie przeliczania
	 */	
	LinearLayout type_preparing;
	
	/**
	 * Panel o typie do archiwizacji
	 */	
	RelativeLayout type_arch;
	
	/**
	 * Button that sends the update request for a book whose type is not book, fragment or
	 * preparing; it is hidden while that request is pending.
	 */
	Button arch;
	
	/**
	 * True from the moment the archive button is pressed until onDownloaded or onUpdated runs.
	 * resolveUI reads it to show the spinner instead of the button, and it is saved in the
	 * instance state so the spinner survives recreation.
	 */
	boolean arch_request_send = false;

	
	/**
	 * Layout przycisków dotyczących pliku pdf
	 */	
	RelativeLayout download_open_pdf;
	
	/**
	 * Layout informujący o dostępie do starej wersji pliku pdf
	 */	
	TextView old_pdf;
		
	/**
	 * Layout button pdf do pobrania 
	 * @see LinearLayout
	 */	
	LinearLayout download_open_pdf_buttons;
	
	/**
	 * Tekst buttona pdf do pobrania 
	 * @see TextView
	 */	
	TextView download_pdf_txt;
			
	/**
	 * Przycisk pdf usunięcia z pamięci 
	 */	
	android.widget.LinearLayout remove_pdf_btn;
		
	/**
	 * Layout przycisków pdf podczas pobierania
	 */	
	LinearLayout download_open_pdf_downloading;
			
	/**
	 * Pasek podczas akcji pdf
	 * @see ProgressBar
	 */	
	ProgressBar pr_bar_pdf;

	
	/**
	 * Layout przycisków dotyczących pliku epub
	 */	
	RelativeLayout download_open_epub;
	
	/**
	 * Layout informujący o dostępie do starej wersji pliku epub
	 * @see TextView
	 */	
	TextView old_epub;
	    
	/**
	 * Layout buttona epub do pobrania 
	 * @see LinearLayout
	 */	
	LinearLayout download_open_epub_buttons;
    
	/**
	 * Tekst buttona epub do pobrania 
	 * @see TextView
	 */	
	TextView download_epub_txt;
			
	/**
	 * Przycisk epub usunięcia z pamięci 
	 */	
	android.widget.LinearLayout remove_epub_btn;
            
	/**
	 * Layout przycisków epub podczas pobierania
	 */	
	LinearLayout download_open_epub_downloading;
            
	/**
	 * Pasek podczas akcji epub
	 * @see ProgressBar
	 */	
	ProgressBar pr_bar_epub;

	
	/**
	 * Layout przycisków dotyczących pliku mobi
	 */	
	RelativeLayout download_open_mobi;
    
	/**
	 * Layout informujący o dostępie do starej wersji pliku mobi
	 * @see TextView
	 */	
	TextView old_mobi;
	
	/**
	 * Layout buttona mobi do pobrania 
	 * @see LinearLayout
	 */	
	LinearLayout download_open_mobi_buttons;
            
	/**
	 * Tekst buttona mobi do pobrania 
	 * @see TextView
	 */	
	TextView download_mobi_txt;
    
	/**
	 * Przycisk mobi usunięcia z pamięci 
	 */	
	android.widget.LinearLayout remove_mobi_btn;
	        
	/**
	 * Layout przycisków mobi podczas pobierania
	 */	
	LinearLayout download_open_mobi_downloading;
        
	/**
	 * Pasek podczas akcji mobi
	 * @see ProgressBar
	 */	
	ProgressBar pr_bar_mobi;
	
	/**
	 * Progress indicator shown in place of the archive button while arch_request_send is true; it
	 * is toggled between VISIBLE and INVISIBLE so the panel keeps its size.
	 */
	View pr_bar_arch;
	
	Handler handler = null;
	
	/**
     * Metoda wywoływana przy twoerzeniu instancji klasy
     * @param savedInstanceState parametr przechowujący stan
     */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Not-touch-modal lets touches outside the window go to windows behind it, and
		// watch-outside-touch makes the system send ACTION_OUTSIDE events; onTouchEvent uses those
		// events to close the window.
		getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setFlags(LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		
		super.onCreate(savedInstanceState);
		
        // setFinishOnTouchOutside exists only from API 11, hence the version check; it is a third
        // way, beside onTouchEvent and dispatchTouchEvent, of closing the window on an outside
        // touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
            this.setFinishOnTouchOutside(true);
        }
                
		// Without extras bookWithAd stays null and the activity finishes below, after a layout has
		// been set.
		if(getIntent() != null && getIntent().getExtras() != null)
        {
			// The book id travels under the simple name of Book, and the content type under the
			// simple name of Content.
			bookId = getIntent().getExtras().getString(Book.class.getSimpleName());
        	int type = getIntent().getExtras().getInt(Content.class.getSimpleName());
        		
        	// Voucher results are looked up in the voucher data only when it exists; otherwise,
        	// and for every other type, the lookup falls back to the main content.
        	if(type == XMLDownloaderTask.ANS_TYPE_VOUCHER && LoginManager.getInstance().getVoucher() != null) 
        	{
        		bookWithAd = LoginManager.getInstance().getVoucher().getBookWithAd(bookId);
        	}
        	else 
        	{
        		bookWithAd = LoginManager.getInstance().getContent().getBookWithAd(bookId);
        	}
        }
	 
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics= getResources().getDisplayMetrics();
		// The shorter side in pixels divided by the density scale gives the width in dp. For
		// example, 720 px at 320 dpi gives a scale of 2 and 360 dp, which is over 320 and picks
		// activity_book. 480 px at 240 dpi gives 1.5 and exactly 320 dp, which picks the coverfix
		// layout.
		int screenWidthDp = Math.min(display.getWidth(), display.getHeight());
	    float density = (metrics.densityDpi / 160f);
	       
	    if ((int)(screenWidthDp / density) > 320)
	    {
	    	setContentView(R.layout.activity_book);
	    }
	    else
	    {
	    	setContentView(R.layout.activity_book_coverfix);
	    }
            
	    // Copies the current window attributes so only height and margin change: the window wraps
	    // its content and is centred instead of filling the screen.
	    WindowManager.LayoutParams WMLP =  new WindowManager.LayoutParams();
		WMLP.copyFrom(this.getWindow().getAttributes());
		WMLP.height = LayoutParams.WRAP_CONTENT;
		WMLP.verticalMargin = 0;
		this.getWindow().setAttributes(WMLP);
		this.getWindow().setGravity(Gravity.CENTER);
                
		// Finishing inside onCreate makes the system go straight to onDestroy, so the view lookups
		// below are skipped and onResume is never reached.
		if (bookWithAd == null)
		{
			finish();
		}
		else
		{
			// A tap on the root layout closes the window, just as a touch outside it does.
			findViewById(R.id.activity_book_layout).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					finish();
				}
			});
					
			no_external = (TextView)findViewById(R.id.activity_book_no_external);
					
	        type_fragm = (TextView)findViewById(R.id.activity_book_type_fragm);
					
	        download_open_pdf = (RelativeLayout)findViewById(R.id.activity_book_download_open_pdf);
	        old_pdf = (TextView)findViewById(R.id.activity_book_old_pdf);
	        download_open_pdf_buttons = (LinearLayout)findViewById(R.id.activity_book_download_open_pdf_buttons); 
	        download_pdf_txt = (TextView)findViewById(R.id.activity_book_download_pdf_txt); 
	        remove_pdf_btn = (android.widget.LinearLayout)findViewById(R.id.activity_book_remove_pdf_btn);    
	        download_open_pdf_downloading = (LinearLayout)findViewById(R.id.activity_book_download_open_pdf_downloading);
	        pr_bar_pdf = (ProgressBar)findViewById(R.id.activity_book_prbar_pdf);
			
	        download_open_epub = (RelativeLayout)findViewById(R.id.activity_book_download_open_epub);
	        old_epub = (TextView)findViewById(R.id.activity_book_old_epub);
	        download_open_epub_buttons = (LinearLayout)findViewById(R.id.activity_book_download_open_epub_buttons);
	        download_epub_txt = (TextView)findViewById(R.id.activity_book_download_epub_txt);
	        remove_epub_btn = (android.widget.LinearLayout)findViewById(R.id.activity_book_remove_epub_btn);
	        download_open_epub_downloading = (LinearLayout)findViewById(R.id.activity_book_download_open_epub_downloading);
	        pr_bar_epub = (ProgressBar)findViewById(R.id.activity_book_prbar_epub);
			
			download_open_mobi = (RelativeLayout)findViewById(R.id.activity_book_download_open_mobi);
			old_mobi = (TextView)findViewById(R.id.activity_book_old_mobi);
			download_open_mobi_buttons = (LinearLayout)findViewById(R.id.activity_book_download_open_mobi_buttons);
			download_mobi_txt = (TextView)findViewById(R.id.activity_book_download_mobi_txt);
			remove_mobi_btn = (android.widget.LinearLayout)findViewById(R.id.activity_book_remove_mobi_btn);
							        
			download_open_mobi_downloading = (LinearLayout)findViewById(R.id.activity_book_download_open_mobi_downloading);
			pr_bar_mobi = (ProgressBar)findViewById(R.id.activity_book_prbar_mobi);
			
			type_download = (LinearLayout)findViewById(R.id.activity_book_type_download_open);
			type_preparing = (LinearLayout)findViewById(R.id.activity_book_type_preparing);
			type_arch = (RelativeLayout)findViewById(R.id.activity_book_type_arch);
			arch = (Button)findViewById(R.id.activity_book_arch);
			// Only the archive button gets this activity as its click listener in this method;
			// onClick also handles the format control ids.
			arch.setOnClickListener(this);
			
			pr_bar_arch = findViewById(R.id.activity_book_arch_sending);
			
	        TextView title = (TextView)findViewById(R.id.activity_book_title);
	        title.setText(Html.fromHtml(bookWithAd.b.title));
	        
	        ImageView img = (ImageView)findViewById(R.id.activity_book_cover);
	        // Uses the cached cover when ImageDownloader has one. Otherwise it decodes the bundled
	        // no_cover image and passes it as a placeholder drawable, with the image view and the
	        // cover value, to an ImageDownloaderTask.
	        if (ImageDownloader.getInstance().getStoredBitmap(bookWithAd.b.cover) != null)
	        {
				img.setImageBitmap(ImageDownloader.getInstance().getStoredBitmap(bookWithAd.b.cover));
	        }
			else 
			{
				InputStream no_cover_stream = getResources().openRawResource(R.drawable.no_cover);
				Bitmap no_cover = BitmapFactory.decodeStream(no_cover_stream);
				// The raw resource stream is closed once decoded; a failure to close is ignored
				// because the bitmap is already in memory.
				try { no_cover_stream.close(); } catch (IOException e) {}
				new ImageDownloaderTask(img, getApplicationContext(), new BitmapDrawable(getResources(), no_cover)).run(bookWithAd.b.cover);
			}

			TextView author = (TextView)findViewById(R.id.activity_book_author);
			author.setText(bookWithAd.b.author);
			          
			TextView number = (TextView)findViewById(R.id.activity_book_number);
			number.setText(bookWithAd.b.id);
			        
			TextView isbn = (TextView)findViewById(R.id.activity_book_isbn);
			isbn.setText(bookWithAd.b.isbn);
			
			TextView pub = (TextView)findViewById(R.id.activity_book_publisher);
			pub.setText(bookWithAd.b.pub);
			
			TextView year = (TextView)findViewById(R.id.activity_book_year);
			year.setText(bookWithAd.b.year);
			
			// Dashes are removed before counting, so "978-83-1234-567-8" gives 13 characters and
			// keeps the author row. A value such as "1234-5678" gives 8, hides the author row and
			// relabels the field as ISSN.
			if (bookWithAd.b.isbn.replace("-", "").length() < 13)
			{
				TableRow author_row = (TableRow)findViewById(R.id.activity_book_author_line);
				author_row.setVisibility(View.GONE);
				
				TextView isbn_name = (TextView)findViewById(R.id.activity_book_isbn_name);
				isbn_name.setText(getResources().getString(R.string.issn));
			}
			
			// The flag is restored only after a recreation; this string key must match the one
			// written in onSaveInstanceState.
			if (savedInstanceState != null)
			{
				arch_request_send = savedInstanceState.getBoolean("2131296407");
			}
		}
	}

	/**
	 * Saves the pending-request flag under the same key that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("2131296407", arch_request_send);
	}
	
	/**
	 * Registers for the three LoginManager callbacks under one fixed key, the class's simple name.
	 * The screen is then rebuilt, because files and downloads may have changed while paused.
	 */
	@Override
	public void onResume() 
	{		
		super.onResume();
		
		String key = BookActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, this);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(key, this);
		LoginManager.getInstance().registerOnUpdatedInterface(key, this);				
		
		resolveUI();
	}
	
	/**
	 * Puts null under the same key, so paused instances get no LoginManager callbacks; a newer
	 * instance that registers afterwards replaces any earlier one.
	 */
	public void onPause() 
	{
		String key = BookActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, null);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(key, null);
		LoginManager.getInstance().registerOnUpdatedInterface(key, null);
		
		super.onPause();
	}
	
	/**
	 * Ustawia parametr książki do wyświetlenia informacji
	 * @param book pozycja do wyświetlenia
	 */
	private void setBookWithAd(BookWithAd book)
	{
		// bookId is taken from the new book as well, so the lookups in onDownloaded and onUpdated
		// keep using the id of the book now shown.
		bookWithAd = book;
		bookId = bookWithAd.b.id;
		resolveUI();
	}
	
	/**
	 * Rozstrzyga układ ekranu w zależności od stanu zawartości
	 */
	private void resolveUI()
	{
		// Progress callbacks are tied to the book id, so registration is skipped while no id is
		// known (an empty string).
		if (bookId.length() > 0) 
		{
			FileManager.getInstance().registerDownloadingInterface(this, bookId);
		}
		
		// A book hides all info panels, a fragment shows its note only when a format URL is valid,
		// and a preparing book shows the preparing panel. Any other type shows the archive panel.
		switch (bookWithAd.b.type) 
		{
			case Book.TYPE_BOOK:
				type_preparing.setVisibility(View.GONE);
				type_arch.setVisibility(View.GONE);
				type_fragm.setVisibility(View.GONE);
				break;
			case Book.TYPE_FRAGM:
				type_preparing.setVisibility(View.GONE);
				type_arch.setVisibility(View.GONE);
				if(URLUtil.isValidUrl(bookWithAd.b.pdf) || URLUtil.isValidUrl(bookWithAd.b.epub) || URLUtil.isValidUrl(bookWithAd.b.mobi))
				{
					type_fragm.setVisibility(View.VISIBLE);
				}
				else
				{
					type_fragm.setVisibility(View.GONE);
				}
				break;
			case Book.TYPE_PREPARING:
				type_preparing.setVisibility(View.VISIBLE);
				type_arch.setVisibility(View.GONE);
				type_fragm.setVisibility(View.GONE);
				break;
			default:
				type_preparing.setVisibility(View.GONE);
				type_arch.setVisibility(View.VISIBLE);
				if (arch_request_send)
				{
					arch.setVisibility(View.INVISIBLE);
					pr_bar_arch.setVisibility(View.VISIBLE);
				}
				else
				{
					arch.setVisibility(View.VISIBLE);
					pr_bar_arch.setVisibility(View.INVISIBLE);
				}
				type_fragm.setVisibility(View.GONE);
				break;
		}
		
		// With no external storage the whole download panel is hidden and prepareButtons is not
		// called, so the format rows keep whatever state they last had.
		if (FileManager.isExternalStorageAvailable()) 
		{
			type_download.setVisibility(View.VISIBLE);
			no_external.setVisibility(View.GONE);
			prepareButtons();
		}
		else 
		{
			type_download.setVisibility(View.GONE);
			no_external.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Receives the ACTION_OUTSIDE events enabled by FLAG_WATCH_OUTSIDE_TOUCH in onCreate and
	 * closes the window; the event is then marked consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent){
	    if (MotionEvent.ACTION_OUTSIDE == motionEvent.getAction()) {
	    	finish();
	    	return true;
	    } 
	    return super.onTouchEvent(motionEvent);
	}
	
	/**
	 * A press whose coordinates fall outside the decor view's hit rectangle finishes the activity.
	 * The event is still passed to super afterwards, so views keep receiving touches.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		Rect dialogBounds = new Rect();
	    getWindow().getDecorView().getHitRect(dialogBounds);
	    
	    if (!dialogBounds.contains((int) event.getX(), (int) event.getY()))
	    {
	    	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    	{
	    		this.finish();
	    	}
	    }
	  
	    return super.dispatchTouchEvent(event);
	}

	
	/**
	 * Rozstrzyga układ ekranu dla buttonów i informacji
	 */
	private void prepareButtons()
	{
		// Guard for the case where no book was found; the views themselves are assigned only when
		// a book exists.
		if(bookWithAd != null)
		{	
			// All old-version notes are reset first, so a note from an earlier pass disappears
			// once its file is gone or current.
			old_pdf.setVisibility(View.GONE);
			old_epub.setVisibility(View.GONE);
			old_mobi.setVisibility(View.GONE);
			/*
			* PDF
			*/
			if(URLUtil.isValidUrl(bookWithAd.b.pdf) || FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "pdf"), true))
			{
				// The row shows when the server gives a valid URL or a file is already stored, so
				// a stored file stays openable even without a URL.
				download_open_pdf.setVisibility(View.VISIBLE);
				if(FileManager.getInstance().isDownloading(FileManager.createFileName(bookWithAd.b, "pdf")))
				{
					// INVISIBLE rather than GONE keeps the row's size, so swapping buttons and
					// progress does not shift the layout.
					download_open_pdf_buttons.setVisibility(View.INVISIBLE);	
					download_open_pdf_downloading.setVisibility(View.VISIBLE);
				}
				else 
				{
					// With a stored file the button opens it and the remove button shows; the
					// old-version note appears when FileManager judges the stored file name
					// outdated for this book.
					if (FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "pdf"), true)) 
					{
						download_pdf_txt.setText(getResources().getString(R.string.activity_book_open_pdf));
						
						File pdf = FileManager.getFileFromFileName(FileManager.createFileName(bookWithAd.b, "pdf"));
						if(FileManager.isOldVersion(bookWithAd.b, pdf.getName()))
						{
							old_pdf.setVisibility(View.VISIBLE);
						}
						
						remove_pdf_btn.setVisibility(View.VISIBLE);
					}
					else 
					{
						// Without a file the label adds the size from getSize, for example the
						// download label followed by "(2,5 MB)" for 2560 kB.
						download_pdf_txt.setText(getResources().getString(R.string.activity_book_download_pdf)+" "+getSize(bookWithAd.b.pdf_size));
						remove_pdf_btn.setVisibility(View.GONE);
					}
					download_open_pdf_buttons.setVisibility(View.VISIBLE);
					download_open_pdf_downloading.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				download_open_pdf.setVisibility(View.GONE);
			}
			
			/*
			* EPUB
			*/
			if(URLUtil.isValidUrl(bookWithAd.b.epub) || FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "epub"), true))
			{
				// Same rules as the PDF row, applied to the EPUB file name and URL.
				download_open_epub.setVisibility(View.VISIBLE);
				if(FileManager.getInstance().isDownloading(FileManager.createFileName(bookWithAd.b, "epub")))
				{
					download_open_epub_buttons.setVisibility(View.INVISIBLE);	
					download_open_epub_downloading.setVisibility(View.VISIBLE);
				}
				else 
				{
					if (FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "epub"), true)) 
					{
						download_epub_txt.setText(getResources().getString(R.string.activity_book_open_epub));
						File epub = FileManager.getFileFromFileName(FileManager.createFileName(bookWithAd.b, "epub"));
						if(FileManager.isOldVersion(bookWithAd.b, epub.getName()))
						{
							old_epub.setVisibility(View.VISIBLE);
						}
						
						remove_epub_btn.setVisibility(View.VISIBLE);
					}
					else 
					{
						download_epub_txt.setText(getResources().getString(R.string.activity_book_download_epub)+" "+getSize(bookWithAd.b.epub_size));
						remove_epub_btn.setVisibility(View.GONE);
					}
					download_open_epub_buttons.setVisibility(View.VISIBLE);
					download_open_epub_downloading.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				download_open_epub.setVisibility(View.GONE);
			}
			
			/*
			* MOBI
			*/
			if(URLUtil.isValidUrl(bookWithAd.b.mobi) || FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "mobi"), true))
			{
				// Same rules as the PDF row, applied to the MOBI file name and URL.
				download_open_mobi.setVisibility(View.VISIBLE);
				if(FileManager.getInstance().isDownloading(FileManager.createFileName(bookWithAd.b, "mobi")))
				{
					download_open_mobi_buttons.setVisibility(View.INVISIBLE);	
					download_open_mobi_downloading.setVisibility(View.VISIBLE);
				}
				else 
				{
					if (FileManager.isFileExists(FileManager.createFileName(bookWithAd.b, "mobi"), true)) 
					{
						download_mobi_txt.setText(getResources().getString(R.string.activity_book_open_mobi));
						File mobi = FileManager.getFileFromFileName(FileManager.createFileName(bookWithAd.b, "mobi"));
						if(FileManager.isOldVersion(bookWithAd.b, mobi.getName()))
						{
							old_mobi.setVisibility(View.VISIBLE);
						}
						
						remove_mobi_btn.setVisibility(View.VISIBLE);
					}
					else 
					{
						download_mobi_txt.setText(getResources().getString(R.string.activity_book_download_mobi)+" "+getSize(bookWithAd.b.mobi_size));
						remove_mobi_btn.setVisibility(View.GONE);
					}
					download_open_mobi_buttons.setVisibility(View.VISIBLE);
					download_open_mobi_downloading.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				download_open_mobi.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each format has three controls: the main button opens or downloads, remove deletes the
	 * stored file, and cancel stops a running download. The archive button sends the update
	 * request.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.activity_book_download_pdf_btn:
			{
				String pdf_filename = FileManager.createFileName(bookWithAd.b, "pdf");
				// A running download makes the main button only show a toast; a second download of
				// the same file is not started.
				if (FileManager.getInstance().isDownloading(pdf_filename))
				{
					showToast(getResources().getString(R.string.activity_downloading));
				}
				else
				{	
					if (FileManager.isFileExists(pdf_filename, true))
					{						
						File file = FileManager.getFileFromFileName(pdf_filename);
						if(file != null)
						{
	    					Uri path = Uri.fromFile(file);
	    					// getPackage maps the extension to the configured reader package. A
	    					// non-null launch intent means that package is installed, so the
	    					// intent is aimed at the configured reader class with the file and the
	    					// PDF MIME type.
	    					Intent i = getIntentForApp(getPackage(file));
	    					if(i != null)
	    					{
	    						ComponentName comp = new ComponentName(getResources().getString(R.string.dialog_confirm_pdf_app), getResources().getString(R.string.dialog_confirm_pdf_app_class));
	    						i.setComponent(comp);
								i.setDataAndType(path, "application/pdf");
	    						startActivity(i);
	    					}
	    					else
	    					{
								// With no configured reader installed, any app that views PDFs is
								// asked. If none exists, ConfirmDialog is shown for the file.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/pdf");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								try 
								{
									startActivity(intent);
								}
								catch (ActivityNotFoundException res)
								{									
									ConfirmDialog cd = new ConfirmDialog(this);
									cd.setFile(file);
									cd.show();
								}
	    					}
						}
					}
					else
					{	
						// startDownload returning false shows the already-exists error; on success
						// the progress bar restarts at 0 before resolveUI switches the row to its
						// progress view.
						if (FileManager.getInstance().isDownloading(pdf_filename)) 
						{
							showToast(getResources().getString(R.string.service_downloading_err));
						}
						else if(!FileManager.getInstance().startDownload(bookWithAd.b.pdf, pdf_filename, bookWithAd.b.pdf_size, this))
						{
							showToast(getResources().getString(R.string.service_exists_err));
						}
						else
						{
							pr_bar_pdf.setProgress(0);
						}
					}
					// Refreshes after either opening or starting a download, so the row reflects
					// the new download state.
					resolveUI();
				}
				break;
			}
			case R.id.activity_book_remove_pdf_btn:
			{
				String pdf_path = FileManager.createFileName(bookWithAd.b, "pdf");
				if(pdf_path != null)
				{
					// After the file is deleted, resolveUI shows the download label again, or
					// hides the row when no valid URL exists.
					File pdf = FileManager.getFileFromFileName(pdf_path);
					pdf.delete();
					resolveUI();
				}
				break;
			}
			case R.id.activity_book_download_open_pdf_downloading_cancel:
			{
				// Only asks FileManager to stop; this branch does not refresh the screen itself.
				FileManager.getInstance().cancelDownloading(FileManager.createFileName(bookWithAd.b, "pdf"));
				break;
			}
			case R.id.activity_book_download_epub_btn:
			{
				String epub_filename = FileManager.createFileName(bookWithAd.b, "epub");
				
				if (FileManager.getInstance().isDownloading(epub_filename))
				{
					showToast(getResources().getString(R.string.activity_downloading));
				}
				else
				{	
					if (FileManager.isFileExists(epub_filename, true))
					{
						File file = FileManager.getFileFromFileName(epub_filename);
						if(file != null)
						{
	    					Uri path = Uri.fromFile(file);
	    					// Same flow as PDF, with the EPUB reader's package and class and the
	    					// application/epub+zip MIME type.
	    					Intent i = getIntentForApp(getPackage(file));
	    					if(i != null)
	    					{
	    						ComponentName comp = new ComponentName(getResources().getString(R.string.dialog_confirm_epub_app), getResources().getString(R.string.dialog_confirm_epub_app_class));
	    						i.setComponent(comp);
								i.setDataAndType(path, "application/epub+zip");
	    						startActivity(i);
	    					}
	    					else
	    					{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/epub+zip");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								try 
								{
									startActivity(intent);
								}
								catch (ActivityNotFoundException res)
								{									
									ConfirmDialog cd = new ConfirmDialog(this);
									cd.setFile(file);
									cd.show();
								}
	    					}	
						}
					}
					else
					{	
						if (FileManager.getInstance().isDownloading(epub_filename)) 
						{
							showToast(getResources().getString(R.string.service_downloading_err));
						}
						else if(!FileManager.getInstance().startDownload(bookWithAd.b.epub, epub_filename, bookWithAd.b.epub_size, this))
						{
							showToast(getResources().getString(R.string.service_exists_err));
						}
						else
						{
							pr_bar_epub.setProgress(0);
						}
					}	
					resolveUI();
				}
				break;
			}
			case R.id.activity_book_remove_epub_btn:
			{
				String epub_path = FileManager.createFileName(bookWithAd.b, "epub");
				if(epub_path != null)
				{
					File epub = FileManager.getFileFromFileName(epub_path);
					epub.delete();
					resolveUI();
				}
				break;
			}
			case R.id.activity_book_download_open_epub_downloading_cancel:
			{
				FileManager.getInstance().cancelDownloading(FileManager.createFileName(bookWithAd.b, "epub"));
				break;
			}
			case R.id.activity_book_download_mobi_btn:
			{
				String mobi_filename = FileManager.createFileName(bookWithAd.b, "mobi");
				if (FileManager.getInstance().isDownloading(mobi_filename)) 
				{
					showToast(getResources().getString(R.string.activity_downloading));
				}
				else 
				{	
					if(FileManager.isFileExists(mobi_filename, true))
					{						
						File file = FileManager.getFileFromFileName(mobi_filename);
						if(file != null)
						{		
	    					// Unlike PDF and EPUB, an installed MOBI reader is launched by its
	    					// launch intent alone, with no component, data or type set; only the
	    					// ACTION_VIEW fallback carries the file.
	    					Intent i = getIntentForApp(getPackage(file));
	    					if(i != null)
	    					{
								startActivity(i);
	    					}
	    					else
	    					{
	        					Uri path = Uri.fromFile(file);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/mobi");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								try 
								{
									startActivity(intent);
								}
								catch (ActivityNotFoundException res)
								{
									ConfirmDialog cd = new ConfirmDialog(this);
									cd.setFile(file);
									cd.show();
								}
	    					}
						}
					}
					else
					{	
						// Same download rules as PDF: the error toast on a refused start, and a
						// reset progress bar on success.
						if (FileManager.getInstance().isDownloading(mobi_filename)) 
						{
							showToast(getResources().getString(R.string.service_downloading_err));
						}
						else if(!FileManager.getInstance().startDownload(bookWithAd.b.mobi, mobi_filename, bookWithAd.b.mobi_size, this))
						{
							showToast(getResources().getString(R.string.service_exists_err));
						}
						else
						{
							pr_bar_mobi.setProgress(0);
						}
					}
					resolveUI();
				}
				break;
			}
			case R.id.activity_book_remove_mobi_btn:
			{
				String mobi_path = FileManager.createFileName(bookWithAd.b, "mobi");
				if(mobi_path != null)
				{
					File mobi = FileManager.getFileFromFileName(mobi_path);
					mobi.delete();
					resolveUI();
				}				
				break;
			}
			case R.id.activity_book_download_open_mobi_downloading_cancel:
			{
				FileManager.getInstance().cancelDownloading(FileManager.createFileName(bookWithAd.b, "mobi"));
				break;
			}
			case R.id.activity_book_arch:
			{
				// The flag is set and the button swapped for the spinner before the request
				// starts; onDownloaded and onUpdated both clear it and bring the button back.
				arch_request_send = true;
				arch.setVisibility(View.INVISIBLE);
				pr_bar_arch.setVisibility(View.VISIBLE);
				LoginManager.getInstance().restartBackgroundChecker(getApplicationContext());
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(bookWithAd.b.id);
				// The request carries a one-element list holding only this book's id.
				new BookUpdateTask(getApplicationContext(), true).run(arr);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Obsługa operacji na pobieranych danych w odpowiedzi na żądanie z serwera (implementacja interfejsu)
	 * @param content metadane otrzymane z serwera
	 * @param ans_type typ odpowiedzi (w zależności co było żądane)
	 * @see Content
	 */
	@Override
	public void onDownloaded(Content content, int ans_type) 
	{		
		// The archive state is reset before the status is checked, so the spinner goes away on
		// every outcome, including errors.
		arch_request_send = false;
		arch.setVisibility(View.VISIBLE);
		pr_bar_arch.setVisibility(View.INVISIBLE);
		if (content == null)
		{
			showToast(getResources().getString(R.string.err_conn));
		}
		else if(content.status.equals("ok"))
		{
			// An "ok" result is looked up in the main content by bookId, even when the book first
			// came from voucher data; a book no longer present closes the window.
			BookWithAd toSet = LoginManager.getInstance().getContent().getBookWithAd(bookId);
			if (toSet == null)
			{
				finish();
			}
			else
			{
				setBookWithAd(toSet);
			}
		}
		else if(content.status.equals("v_expired"))
		{
		}
		else if(content.status.equals("no"))
		{
			// "no" keeps the window open and shows the archive error.
			showToast(getResources().getString(R.string.err_book_arch));
		}
		else if(content.status.equals("v_self_used") || content.status.equals("v_used") 
				|| content.status.equals("v_error") || content.status.equals("v_wait") 
				||  content.status.equals("v_owned"))
		{	
		}
		else if(content.status.equals("oldApp"))
		{
			// "oldApp" returns LOG_OUT_FLAG to the caller and closes the window. Any status not
			// listed at all is treated as a login error with the same logout result.
			showToast(getResources().getString(R.string.err_oldapp));
			Intent returnIntent = new Intent();
			setResult(MainActivity.LOG_OUT_FLAG, returnIntent);
			this.finish();
		}
		else
		{
			showToast(getResources().getString(R.string.err_logpass));
			Intent returnIntent = new Intent();
			setResult(MainActivity.LOG_OUT_FLAG, returnIntent);
			this.finish();
		}
		// Runs on every branch, also after finish() or after setBookWithAd has already refreshed
		// the screen.
		resolveUI();
	}

	/**
	 * Pokazuje referencję toast
	 * @param text tekst wiadomości do pokazania
	 */
	public void showToast(String text) 
	{        	
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Zwraca intent uruchamiający aplikację o danej nazwie pakietu
	 * @param packageName nazwa pakietu aplikacji
	 * @return intent aplikacji do przeglądania książek
	 */
	protected Intent getIntentForApp(String packageName)
	{
		// PackageManager returns null here when the package is not installed or has no launcher
		// activity; onClick uses that null to fall back to a generic viewer.
		return getPackageManager().getLaunchIntentForPackage(packageName);  	
	}
	
	/**
	 * Zwraca tekstową nazwę pakietu aplikacji w zależności od typu plikow w dawanej ścieżce
	 * @param f plik wskazujący na typ pliku
	 * @return nazwa pakietu
	 * @see File
	 */
	private String getPackage(File f)
	{
		// An extension other than pdf, mobi or epub leaves the empty string, which is passed to
		// getIntentForApp as is.
		String packageName = "";
		
		
		// The match is a plain suffix check on the file name, with no dot: "book.pdf" gives the
		// PDF reader package.
		if(f.getName().endsWith("pdf"))
	    {
			packageName = getResources().getString(R.string.dialog_confirm_pdf_app);
	    }
		else if(f.getName().endsWith("mobi"))
	    {
			packageName = getResources().getString(R.string.dialog_confirm_mobi_app);
	    }
		else if(f.getName().endsWith("epub"))
	    {
			packageName = getResources().getString(R.string.dialog_confirm_epub_app);
	    }
		
		return packageName;
	}

	/**
	 * Obsługa operacji na pobieranych i ściąganych plikach (implementacja interfejsu)
	 * @param downloadedFile plik do pobrania
	 * @param fileName nazwa pobieranego pliku
	 * @param status kod statusu pobrania
	 *
	 * @see File
	 * @see String
	 */
	@Override
	public void onEbookDownloaded(File downloadedFile, String fileName,	String status)
	{
		// FileManager handles the finished file and its status with this activity as context; the
		// screen is rebuilt afterwards to leave the progress view.
		FileManager.getInstance().onEbookDownloaded(downloadedFile, fileName, status, this);
		resolveUI();
	}
	
	/**
	 * Formatuje rozmiar pliku do wyświetlenia
	 * @param size rozmiar w kB
	 * @return rozmiar w nawiasach
	 */
	private String getSize(int size)
	{
		// Sizes below 1000 kB are shown as kB, and 1000 to 1024 kB as "(1 MB)". Larger sizes are
		// divided by 100, giving tenths of a MB rounded down, and shown with a comma. For example,
		// 2560 gives 25 and "(2,5 MB)", and 10240 gives 102 and "(10,2 MB)".
		String s = "(";
		
		if (size < 1000)
		{
			s += size+" kB)";
		}
		else if(size <= 1024)
		{
			s = "(1 MB)";
		}
		else
		{
			size /= 100;
			int size_k = size/10;
			// The digit after the comma is the last character of the tenths value, so 1500 gives
			// 15, whole part 1 and "(1,5 MB)".
			s += size_k+","+("" + size).charAt(("" + size).length()-1)+" MB)";
		}
	
		return s;
	}

	/**
	 * Clears the pending archive state, reloads the book from the main content and reports type
	 * changes. The toasts after the first one are shown only when notify is true.
	 */
	@Override
	public void onUpdated(Content content, boolean notify) 
	{
		arch_request_send = false;
		arch.setVisibility(View.VISIBLE);
		pr_bar_arch.setVisibility(View.INVISIBLE);
		// The type is captured before the refresh to detect the change from preparing to
		// another type.
		int oldType = bookWithAd.b.type;
		
		// With no main content nothing beyond the archive reset happens: the book is not reloaded
		// and the screen is not rebuilt.
		if (LoginManager.getInstance().getContent() != null)
		{
			// The activity closes, as in onDownloaded, if the book is no longer there.
			BookWithAd toSet = LoginManager.getInstance().getContent().getBookWithAd(bookId);
			if (toSet == null)
			{
				finish();
				return;
			}
			bookWithAd = toSet;
			
			int newType = bookWithAd.b.type;
			
			if(oldType == Book.TYPE_PREPARING && newType != Book.TYPE_PREPARING)
			{
				// The ready toast shows whatever notify says, so a book leaving the preparing
				// state is always announced.
				showToast(getResources().getString(R.string.service_book_ready));
			}
			
			if(notify)
			{
				if(newType == Book.TYPE_PREPARING)
				{
					showToast(getResources().getString(R.string.service_book_preparing));
				}
				
				if (content == null)
				{
					showToast(getResources().getString(R.string.err_conn));
				}
				else if(content.status.equals("no"))
				{
					showToast(getResources().getString(R.string.err_book_arch));
				}
				else if(content.status.equals("oldApp"))
				{
					// As in onDownloaded, an "oldApp" status returns LOG_OUT_FLAG and closes the
					// window; resolveUI and the checker restart still run afterwards.
					showToast(getResources().getString(R.string.err_oldapp));
					Intent returnIntent = new Intent();
					setResult(MainActivity.LOG_OUT_FLAG, returnIntent);
					this.finish();
				}
			}
			
			resolveUI();
			// The background checker is restarted after every refresh that found content, as it is
			// when the archive button is pressed.
			LoginManager.getInstance().restartBackgroundChecker(getApplicationContext());
		}
	}

	/**
	 * The progress bars stay null when onCreate finished early, hence the checks in all three
	 * progress callbacks; percent is passed to the bar unchanged.
	 */
	@Override
	public void progressPdf(int percent) {
		if (pr_bar_pdf != null)
		{
			pr_bar_pdf.setProgress(percent);
		}
	}

	@Override
	public void progressEpub(int percent) {
		if (pr_bar_epub != null)
		{
			pr_bar_epub.setProgress(percent);
		}
	}

	@Override
	public void progressMobi(int percent) {
		if (pr_bar_mobi != null)
		{
			pr_bar_mobi.setProgress(percent);
		}	
	}
}
