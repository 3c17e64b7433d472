/*
 * Feeds a list of books from LoginManager's content or voucher content, with its shelves flattened
 * into one title-sorted run of positions. The content is fetched and sorted in the constructor and
 * on each notifyDataSetChanged, and getItem walks the shelves to turn a position into a book.
 * getView binds each recycled row through a ViewHolder, setting the cover, a status icon, a new
 * badge and the title. The cover comes from the ImageDownloader cache or a download task, and an
 * IconTask chooses the status icon off the UI thread. Rows match books exactly, with no filler.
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

import org.holoeverywhere.widget.TextView;

public class ContentListAdapter extends BaseAdapter {
	private Content c;
	Context context;
	int padding=0;
	boolean isVoucher=false;
	Drawable no_cover;
	Drawable ic_preparing;
	Drawable ic_downloaded;
	Drawable ic_archival;
	Drawable ic_ready;
	
	private LayoutInflater mInflater;

	public ContentListAdapter(Context context) {
		this(context, false);
	}
	
	public ContentListAdapter(Context context, boolean isVoucher) {
		super();
		this.context = context;
		this.isVoucher=isVoucher;
		getContent();
		// These drawables are loaded once and shared by every row and icon task.
		no_cover=context.getResources().getDrawable(R.drawable.no_cover);
		ic_preparing=context.getResources().getDrawable(R.drawable.ic_preparing);
		ic_downloaded=context.getResources().getDrawable(R.drawable.ic_downloaded);
		ic_archival=context.getResources().getDrawable(R.drawable.ic_archival);
		ic_ready=context.getResources().getDrawable(R.drawable.ic_ready);
		this.padding=context.getResources().getDimensionPixelSize(R.dimen.padding_min);
		this.mInflater=LayoutInflater.from(context);
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		// Refetches and resorts before the base class redraws; without it the list keeps stale
		// content and order.
		getContent();
		super.notifyDataSetChanged();
	}
	
	private void getContent() {
		if (isVoucher==false)
			c=LoginManager.getInstance().getContent();
		else {
			c=LoginManager.getInstance().getVoucher();
			// A missing voucher set becomes an empty Content, which gives zero rows instead of a
			// failure.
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
	public int getCount() {
		// The exact total of books across all shelves, so every position maps to a book.
		int count=0;
		for (Shelf s : c.shelfs) {
			count+=s.books.size();
		}
		return count;
	}

	
	@Override
	public Object getItem(int position) {
		// Example: with shelves of 2 and 3 books, position 3 passes the first shelf (3 >= 2),
		// becomes 1, and returns the second shelf's second book; out-of-range positions yield
		// null.
		for (Shelf s : c.shelfs) {
			if (position<s.books.size())
				return s.books.get(position);
			position-=s.books.size();
		}
		return null;
	}

	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so it names a slot in the sorted order rather than a
		// book.
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			// A fresh row inflates the layout and caches its views in a ViewHolder kept as the
			// tag; recycled rows reuse it.
			convertView=mInflater.inflate(R.layout.list_item_layout, parent, false);
			holder=new ViewHolder();
			holder.cover=(ImageView) convertView.findViewById(R.id.list_item_cover);
			holder.status_icon=(ImageView) convertView.findViewById(R.id.list_item_status_icon);
			holder.new_icon=(ImageView) convertView.findViewById(R.id.list_item_new_icon);
			holder.title=(TextView) convertView.findViewById(R.id.list_item_title);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		Book b=(Book) getItem(position);
		
		
		if (b!=null) {
			holder.cover.setVisibility(ImageView.VISIBLE);
			if (URLUtil.isValidUrl(b.cover)) {
				// A cached bitmap is shown at once; otherwise an ImageDownloaderTask loads it into
				// this ImageView, with no_cover handed in.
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
		// The tag marks the book this row now shows, and IconTask applies its icon only if the tag
		// still matches.
		holder.status_icon.setTag(id);
		new IconTask(b, holder).run();
		
		// time is in seconds: 60*60*24*29 s is 29 days, and the sum times 1000 is compared in
		// milliseconds, so the badge shows until 29 days after time.
		if (b!=null && (b.time+60*60*24*29L)*1000L >= System.currentTimeMillis())
			holder.new_icon.setVisibility(ImageView.VISIBLE);
		else
			holder.new_icon.setVisibility(ImageView.GONE);
		
		// A null book leaves an empty title instead of the recycled row's old one.
		holder.title.setText(b==null ? "" : b.title);
		
		return convertView;
	}
	
	
	protected class ViewHolder {
		public ImageView cover;
		public ImageView status_icon;
		public ImageView new_icon;
		public TextView title;
		
		public String id="";
		
		protected void showAll() {
			setVisibility(View.VISIBLE);
		}
		
		protected void hideAll() {
			setVisibility(View.GONE);
		}
		
		/**
		 * Toggles the three images together, skipping any the layout lacks; title is not included.
		 */
		private void setVisibility(int visibility) {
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
	 * Chooses one row binding's status icon in the background. It must be built on the UI thread,
	 * since its constructor updates holder.id before onPreExecute reads the saved value.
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
			
			// shownId keeps the id the holder last showed; then holder.id takes the new book's id.
			shownId=holder.id;
			if (b!=null)
				holder.id=b.id;
			else
				holder.id="";
		}

		@Override
		protected void onPreExecute() {
			// Hides the icon unless the holder was last bound to the same id string, so a recycled
			// row doesn't show the previous book's icon meanwhile.
			if (b==null || shownId!=b.id) {
				holder.status_icon.setVisibility(ImageView.GONE);
			}
		}
		
		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable d=null;
			// Precedence by check order: a download in progress in pdf, epub or mobi gives
			// preparing; otherwise an existing pdf gives downloaded; otherwise the book type
			// decides. Other types return null and are ignored.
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
			
			// A result for a row since rebound to another book, or a null icon, changes nothing.
			if (holder.status_icon.getTag().toString().equals(id) && icon!=null) {
				holder.status_icon.setImageDrawable(icon);
				holder.status_icon.setVisibility(ImageView.VISIBLE);
			}
		}
		
		@SuppressLint("NewApi")
		public void run(Void... params) {
		    // From Honeycomb on, the thread pool lets icon tasks run in parallel instead of one at
		    // a time.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		    else
		        execute(params);
		}

	}
	
	/**
	 * c must not be null, since it is used without a check. Books are sorted in place by title
	 * ignoring case within each shelf, then shelves by their first title, which sets the order
	 * getItem walks.
	 */
	private void sortByTitle(Content c) {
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
