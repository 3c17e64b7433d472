/*
 * Shows a list of either ordinary content or voucher content, depending on a flag, and opens a
 * book screen when a book row is tapped. The flag picks the adapter's mode and the answer type
 * sent to BookActivity, and it survives recreation through the saved state bundle. While resumed,
 * the fragment registers itself with a MainActivity or VoucherActivity host as download, update
 * and ebook listener. Each callback refreshes the list by notifying the adapter and redrawing its
 * rows.
 */
package com.dalredex.hipertensbook.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalredex.hipertensbook.BookActivity;
import com.dalredex.hipertensbook.MainActivity;
import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.VoucherActivity;
import com.dalredex.hipertensbook.adapter.ContentListAdapter;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;

import java.io.File;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class ListFragment extends Fragment implements OnDownloadedInterface, OnUpdatedInterface, OnEbookDownloadedInterface {
	ListView listView;
	ContentListAdapter contentListAdapter;
	Parcelable state = null;
	/**
	 * Chooses voucher mode. It is set by the constructor and restored in onCreateView, since a
	 * recreated fragment is built through the no-argument constructor.
	 */
	boolean isVoucher = false;
	
	public ListFragment() {
	}
	
	public ListFragment(boolean isVoucher) {
		this.isVoucher = isVoucher;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_list, container, false);
		
		if(savedInstanceState != null) {
			// Falls back to the current value when the key is absent.
			isVoucher = savedInstanceState.getBoolean("isVoucher", isVoucher);
		}

		listView = (ListView) rootView.findViewById(R.id.fragment_list_listview);
		contentListAdapter = new ContentListAdapter(getActivity(), isVoucher);
		listView.setAdapter(contentListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Rows that are not Book items are ignored.
				if(contentListAdapter.getItem(position) instanceof Book) {
					Intent openingintent = new Intent(getActivity(), BookActivity.class);
					openingintent.putExtra(Book.class.getSimpleName(), ((Book)contentListAdapter.getItem(position)).id);
					openingintent.putExtra(Content.class.getSimpleName(), isVoucher ? XMLDownloaderTask.ANS_TYPE_VOUCHER : XMLDownloaderTask.ANS_TYPE_CONTENT);
					// Started from the activity, so the activity's onActivityResult gets the
					// result, not this fragment.
					getActivity().startActivityForResult(openingintent, 0);
				}
			}
		});

		TextView tv = (TextView) rootView.findViewById(R.id.fragment_list_empty);
		listView.setEmptyView(tv);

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
		// Data may have changed while paused, so rows are redrawn before listening resumes.
		contentListAdapter.notifyDataSetChanged();
		listView.invalidateViews();
		
		// Paired with the unregister in onPause, so callbacks reach the list only while it is on
		// screen; hosts of any other type are not registered with.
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
		contentListAdapter.notifyDataSetChanged();
		listView.invalidateViews();
	}

	@Override
	public void onDownloaded(Content content, int type) {
		// Type 0 refreshes both modes; otherwise only replies for this mode do, so a voucher list
		// ignores ANS_TYPE_CONTENT.
		if (type == 0
				|| (!isVoucher && type == XMLDownloaderTask.ANS_TYPE_CONTENT)
				|| (isVoucher && type == XMLDownloaderTask.ANS_TYPE_VOUCHER)) {
			contentListAdapter.notifyDataSetChanged();
			listView.invalidateViews();
		}
		
	}

	@Override
	public void onEbookDownloaded(File downloadedFile, String fileName, String status) {
		contentListAdapter.notifyDataSetChanged();
		listView.invalidateViews();
		
	}
}
