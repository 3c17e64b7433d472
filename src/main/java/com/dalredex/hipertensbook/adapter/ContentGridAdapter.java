/*
 * Feeds a grid of book covers from the content, or voucher content, held by LoginManager, with its
 * shelves flattened into one title-sorted run of positions. The content is fetched and sorted at
 * construction and again on every notifyDataSetChanged, and getItem walks the shelves to turn a
 * position into a book. getView binds each recycled cell through a ViewHolder. The cover comes
 * from the ImageDownloader cache or a download task, and an IconTask picks the status icon off the
 * UI thread. The count is padded with empty, disabled cells so the last row is full.
 */
package com.dalredex.hipertensbook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;
import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.network.ImageDownloaderTask;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;

import java.util.Collections;
import java.util.Comparator;

public class ContentGridAdapter extends BaseAdapter {
	private Content c;
	Context context;
	/**
	 * Must be positive, because getCount takes count % colNum, which throws ArithmeticException on
	 * zero.
	 */
	int colNum;
	boolean isVoucher=false;
	Drawable no_cover;
	Drawable ic_preparing;
	Drawable ic_downloaded;
	Drawable ic_archival;
	Drawable ic_ready;
	
	private LayoutInflater mInflater;
	
	public ContentGridAdapter(Context context, int colNum) {
		this(context, colNum, false);
	}


	public ContentGridAdapter(Context context, int colNum, boolean isvoucher) {
		super();
		this.context = context;
		this.colNum=colNum;
		this.isVoucher=isvoucher;
		getContent();
		// These drawables are loaded once and reused by every cell and icon task.
		no_cover=context.getResources().getDrawable(R.drawable.no_cover);
		ic_preparing=context.getResources().getDrawable(R.drawable.ic_preparing);
		ic_downloaded=context.getResources().getDrawable(R.drawable.ic_downloaded);
		ic_archival=context.getResources().getDrawable(R.drawable.ic_archival);
		ic_ready=context.getResources().getDrawable(R.drawable.ic_ready);
		this.mInflater=LayoutInflater.from(context);
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		// Refetches and resorts before the base class asks the view to redraw; without this the
		// grid would keep the old content and order.
		getContent();
		super.notifyDataSetChanged();
	}
	
	private void getContent() {
		if (isVoucher==false)
			c=LoginManager.getInstance().getContent();
		else {
			// A missing voucher set becomes an empty Content, so the count is zero instead of a
			// failure.
			c=LoginManager.getInstance().getVoucher();
			if (c==null)
				c=new Content();
		}
		sortByTitle(c);
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}


	@Override
	public boolean isEnabled(int position) {
		// Filler positions at or past the real book count are disabled, so only real books can be
		// clicked.
		return position<getRealCount();
	}


	// Pads the count up to a full row of the grid
	@Override
	public int getCount() {
		int count=getRealCount();
		// Example: 7 books and colNum 3 give 9, so positions 7 and 8 are empty cells.
		while (count%colNum!=0)
			count++;
		return count;
	}
	
	private int getRealCount() {
		int count=0;
		for (Shelf s : c.shelfs) {
			count+=s.books.size();
		}
		return count;
	}

	
	@Override
	public Object getItem(int position) {
		// Example: with shelves of 2 and 3 books, position 3 skips the first shelf (3 >= 2),
		// becomes 1, and returns the second shelf's second book; filler positions fall off the end
		// and yield null.
		for (Shelf s : c.shelfs) {
			if (position<s.books.size())
				return  s.books.get(position);
			position-=s.books.size();
		}
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so it names a slot in the sorted order rather than a
		// particular book.
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			// A fresh cell inflates the layout once and caches its three views in a ViewHolder
			// kept as the tag; recycled cells reuse it.
			convertView=mInflater.inflate(R.layout.grid_item_layout, parent, false);
			holder=new ViewHolder();
			holder.cover=(ImageView) convertView.findViewById(R.id.book_item_cover);
			holder.status_icon=(ImageView) convertView.findViewById(R.id.book_item_status_icon);
			holder.new_icon=(ImageView) convertView.findViewById(R.id.book_item_new_icon);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		Book b=(Book) getItem(position);
		
		
		if (b!=null) {
			holder.cover.setVisibility(ImageView.VISIBLE);
			if (URLUtil.isValidUrl(b.cover)) {
				// A cached bitmap is shown at once; otherwise an ImageDownloaderTask is started
				// for this ImageView, with no_cover handed to it.
				if (ImageDownloader.getInstance().getStoredBitmap(b.cover)!=null)
					holder.cover.setImageBitmap(ImageDownloader.getInstance().getStoredBitmap(b.cover));
				else {
					new ImageDownloaderTask(holder.cover, context.getApplicationContext(), no_cover).run(b.cover);
				}
			} else {
				holder.cover.setImageDrawable(no_cover);
			}
		} else
			holder.cover.setVisibility(ImageView.GONE);
		
		String id;
		if (b==null)
			id="";
		else
			id=b.id;
		// The tag records which book the cell now shows; IconTask applies its result only while
		// the tag still matches, so a late result for a recycled cell's old book is dropped.
		holder.status_icon.setTag(id);
		new IconTask(b, holder).run();
		
		// time is in seconds: 60*60*24*29 = 2,505,600 s is 29 days, and the sum times 1000 is
		// compared in milliseconds, so a book with time T shows the new badge until T plus 29
		// days.
		if (b!=null && (b.time+60*60*24*29L)*1000L>=System.currentTimeMillis()) {
			holder.new_icon.setVisibility(ImageView.VISIBLE);
		}
		else
			holder.new_icon.setVisibility(ImageView.GONE);
		
		return convertView;
	}
	
	
	protected class ViewHolder {
		public ImageView cover;
		public ImageView status_icon;
		public ImageView new_icon;
		
		public String id="";
		
		protected void showAll() {
			setVisibility(View.VISIBLE);
		}
		
		protected void hideAll() {
			setVisibility(View.GONE);
		}
		
		/**
		 * Sets all three images together, skipping any view the layout did not provide.
		 */
		private void setVisibility(int visibility)
		{
			if (cover!=null)
				cover.setVisibility(visibility);
			if (status_icon!=null)
				status_icon.setVisibility(visibility);
			if (new_icon!=null)
				new_icon.setVisibility(visibility);
		}
	}
	
	protected class HeaderViewHolder {
		public ImageView icon;
		public ImageView image;
		RelativeLayout main;
	}
	
	/**
	 * Works out one cell binding's status icon in the background. It must be constructed on the UI
	 * thread before it runs, since the constructor swaps holder.id, which onPreExecute uses to
	 * decide whether the old icon may stay.
	 */
	private class IconTask extends AsyncTask<Void, Void, Drawable> {

		Book b;
		ViewHolder holder;
		String id, shownId;
		
		public IconTask(Book b, ViewHolder holder) {
			super();
			this.b = b;
			this.holder=holder;
			if (b==null)
				id="";
			else
				id=b.id;
			
			// shownId keeps the id the holder showed before this binding, and then holder.id takes
			// the new book's id.
			shownId=holder.id;
			if (b!=null)
				holder.id=b.id;
			else
				holder.id="";
		}

		@Override
		protected void onPreExecute() {
			// Hides the icon when there is no book or the holder was last bound to a different id
			// string. This keeps the previous book's icon from lingering while the new one is
			// computed; rebinding the same id keeps it visible.
			if (b==null || shownId!=b.id) {
				holder.status_icon.setVisibility(ImageView.GONE);
			}
		}
		
		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable d=null;
			// The check order sets the precedence: a download in progress in any format beats an
			// existing pdf, which beats the book type. Types other than book, preparing and archival return null,
			// which onPostExecute ignores.
			if (b!=null) {
				if (FileManager.getInstance().isDownloading(FileManager.createFileName(b,"pdf")) ||
						FileManager.getInstance().isDownloading(FileManager.createFileName(b,"epub")) ||
						FileManager.getInstance().isDownloading(FileManager.createFileName(b,"mobi")))
					d=ic_preparing;
				else if (FileManager.isFileExists(FileManager.createFileName(b, "pdf"), false))
					d=ic_downloaded;
				else {
					switch (b.type) {
					case Book.TYPE_BOOK:
						d=ic_ready;
						break;
					case Book.TYPE_PREPARING:
						d=ic_preparing;
						break;
					case Book.TYPE_ARCH:
						d=ic_archival;
					}
									
				}
			}
			
			
			return d;
		}

		@Override
		protected void onPostExecute(Drawable icon) {
			
			// Results for a cell since rebound to another book are skipped, and a null icon leaves
			// the view as onPreExecute set it.
			if (holder.status_icon.getTag().toString().equals(id) && icon!=null) {
				holder.status_icon.setImageDrawable(icon);
				holder.status_icon.setVisibility(ImageView.VISIBLE);
			}
		}
		
		@SuppressLint("NewApi")
		public void run(Void... params) {
		    // On Honeycomb and later, the shared thread pool runs icon tasks in parallel rather
		    // than one after another.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		    else
		        execute(params);
		}

	}
	
	/**
	 * Sorts in place: books within each shelf by title ignoring case, then shelves by their first
	 * title, which fixes the order getItem walks.
	 */
	private void sortByTitle(Content c) {
		if (c!=null) {
			for (Shelf s : c.shelfs) {
				Collections.sort(s.books, new Comparator<Book>() {
					@Override
					public int compare(Book b1, Book b2) {
						return b1.title.compareToIgnoreCase(b2.title);
					}
				});
			}
			
			Collections.sort(c.shelfs, new Comparator<Shelf>() {
				@Override
				public int compare(Shelf s1, Shelf s2) {
					return s1.getFirstTitle().compareToIgnoreCase(s2.getFirstTitle());
				}
			});
			
		}
	}	

}
