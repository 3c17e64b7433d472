/*
 * Shows a grid of items from ContentGridAdapter, in either regular or voucher mode, and opens
 * BookActivity when a Book is tapped. The mode is set through the constructor and kept in the
 * saved instance state. While resumed, the fragment registers with its MainActivity or
 * VoucherActivity host for download, update and ebook callbacks. Each of these redraws the grid
 * from the adapter.
 */
package com.dalredex.hipertensbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.dalredex.hipertensbook.BookActivity;
import com.dalredex.hipertensbook.MainActivity;
import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.VoucherActivity;
import com.dalredex.hipertensbook.adapter.ContentGridAdapter;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.TextView;

public class ShelfFragment extends Fragment implements OnDownloadedInterface,
		OnUpdatedInterface, OnEbookDownloadedInterface {
	GridView gv;
	ContentGridAdapter cga;
	Parcelable state = null;
	/**
	 * Selects voucher content instead of regular content, both in the adapter and in the answer
	 * type passed to BookActivity.
	 */
	boolean isVoucher = false;

	public ShelfFragment() {
	}

	public ShelfFragment(boolean voucher) {
		isVoucher = voucher;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shelf,
				container, false);
		// Takes the mode from saved state when the system recreates the fragment, because that
		// path uses the no-argument constructor and would lose the flag.
		if (savedInstanceState != null)
			isVoucher = savedInstanceState.getBoolean("isVoucher", isVoucher);

		float COL_WIDTH = getActivity().getResources().getDimensionPixelSize(
				R.dimen.grid_item_width);
		float SPACING = 0 * getActivity().getResources().getDisplayMetrics().density;

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// With SPACING fixed at 0, this is floor(width / COL_WIDTH); for example a 720 px display
		// and 200 px columns give 3 columns.
		int colCount = (int) Math.floor((display.getWidth() - 2 * SPACING)
				/ (COL_WIDTH + SPACING));

		gv = (GridView) rootView.findViewById(R.id.fragment_shelf_gridview);

		cga = new ContentGridAdapter(getActivity(), colCount, isVoucher);
		// When the adapter returns null at that position, move events are consumed so the grid
		// can't be scrolled by dragging.
		if (cga.getItem(cga.getCount() - colCount) == null) {
			gv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return event.getAction() == MotionEvent.ACTION_MOVE;
				}
			});

		}

		gv.setAdapter(cga);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only Book items react. The book id and the matching answer type go to
				// BookActivity, and the result is delivered to the host activity with request code
				// 0.
				if ((cga.getItem(position) instanceof Book)) {
					Intent openingintent = new Intent(getActivity(), BookActivity.class);
					openingintent.putExtra(Book.class.getSimpleName(),
							((Book) cga.getItem(position)).id);
					openingintent.putExtra(Content.class.getSimpleName(),
							isVoucher ? XMLDownloaderTask.ANS_TYPE_VOUCHER : XMLDownloaderTask.ANS_TYPE_CONTENT);
					getActivity().startActivityForResult(openingintent, 0);
				}

			}
		});
		TextView tv = (TextView) rootView.findViewById(R.id.fragment_shelf_empty);
		gv.setEmptyView(tv);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isVoucher", isVoucher);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on return, since the adapter's data may have changed while paused.
		cga.notifyDataSetChanged();
		gv.invalidateViews();

		// Callbacks are registered only for these two hosts; under any other activity the grid is
		// refreshed only by onResume.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).registerChildInterface(this, this, this);
		else if (getActivity() instanceof VoucherActivity)
			((VoucherActivity) getActivity()).registerChildInterface(this, this, this);
	}

	@Override
	public void onPause() {
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).unregisterChildInterface(this, this, this);
		else if (getActivity() instanceof VoucherActivity)
			((VoucherActivity) getActivity()).unregisterChildInterface(this, this, this);
		super.onPause();
	}

	@Override
	public void onUpdated(Content content, boolean notify) {
		cga.notifyDataSetChanged();
		gv.invalidateViews();
	}

	@Override
	public void onDownloaded(Content content, int ans_type) {
		// An answer type of 0, or the type that matches the current mode, triggers a redraw; the
		// other mode's answers are ignored.
		if (ans_type == 0
				|| (!isVoucher && ans_type == XMLDownloaderTask.ANS_TYPE_CONTENT)
				|| (isVoucher && ans_type == XMLDownloaderTask.ANS_TYPE_VOUCHER)) {
			cga.notifyDataSetChanged();
			gv.invalidateViews();
		}
	}

	@Override
	public void onEbookDownloaded(File downloadedFile, String fileName, String status) {
		cga.notifyDataSetChanged();
		gv.invalidateViews();
	}
}
