/*
 * Lets a logged-in user redeem a voucher code, typed or scanned, in three screen states: code
 * entry, confirmation, and a result message. A typed code is normalized and checked locally, then
 * an XMLDownloaderTask sends a voucher-check request. The answer comes back through onDownloaded,
 * which either shows a message or switches to confirmation. Confirmation pages through a shelf and
 * a list fragment and sends a second request with "r"="1"; an "ok" answer to that closes the
 * activity. While resumed, the activity is registered with the LoginManager singleton and forwards
 * its download, update and ebook callbacks to any child listeners it holds.
 */
package com.dalredex.hipertensbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalredex.hipertensbook.fragments.ListFragment;
import com.dalredex.hipertensbook.fragments.ShelfFragment;
import com.dalredex.hipertensbook.interfaces.LoadingInterface;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import eu.branebex.zxscan.ZXScanHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * Acts as a hub: the same object receives LoginManager callbacks and passes them on to the child
 * listeners kept in its three lists.
 */
public class VoucherActivity extends Activity
		implements OnEbookDownloadedInterface, OnDownloadedInterface, LoadingInterface, OnUpdatedInterface {

	/**
	 * Used both ways: logOut returns it as the result code, and a child activity returning it
	 * makes this activity log out too, so the logout is passed back to each caller in turn.
	 */
	public static final int LOG_OUT_FLAG = 124332;

	/**
	 * A code is accepted only if its lowercased form starts with this prefix or with
	 * VOUCHER_PREFIX_ANOTHER_LOWER.
	 */
	public static final String VOUCHER_PREFIX_LOWER = "pz";

	public static final String VOUCHER_PREFIX_ANOTHER_LOWER = "vm";

	RelativeLayout buttonPrbarLayout;

	Button cancelVoucher, confirmVoucher;

	LinearLayout confirmationLayout;

	ViewPager viewPager;

	EditText codeEditText;

	Button scanButton;

	Button actionButton;

	TextView messageText;

	View progressBar;

	long lastBackPressed = 0;

	Handler handler = new Handler();

	/**
	 * The three lists are filled by registerChildInterface, which adds only non-null entries, so
	 * the forwarding loops can call each entry directly.
	 */
	ArrayList<OnDownloadedInterface> downloadedListeners = new ArrayList<OnDownloadedInterface>();

	ArrayList<OnUpdatedInterface> updatedListeners = new ArrayList<OnUpdatedInterface>();

	ArrayList<OnEbookDownloadedInterface> ebookListeners = new ArrayList<OnEbookDownloadedInterface>();

	@Override
	protected void onCreate(Bundle bundle) {
		// A window feature must be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(bundle);

		setContentView(R.layout.activity_voucher);
		getSupportActionBar().setHomeButtonEnabled(false);
		// The spinner starts hidden; setLoading turns it on and off later.
		setProgressBarIndeterminateVisibility(false);

		final String title = "<b><font color='#ffffff'>" + getResources().getString(R.string.activity_voucher_title)
				+ "</font></b>";
		getSupportActionBar().setTitle(Html.fromHtml(title));
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.blue_dark)));

		viewPager = (ViewPager) findViewById(R.id.activity_voucher_viewpager);
		codeEditText = (EditText) findViewById(R.id.activity_voucher_viewpager_editext);
		messageText = (TextView) findViewById(R.id.activity_voucher_viewpager_textview);
		scanButton = (Button) findViewById(R.id.activity_voucher_scan_btn);
		actionButton = (Button) findViewById(R.id.activity_voucher_viewpager_button);
		progressBar = findViewById(R.id.activity_voucher_viewpager_prbar);
		confirmationLayout = (LinearLayout) findViewById(R.id.activity_voucher_confirmation_layout);
		buttonPrbarLayout = (RelativeLayout) findViewById(R.id.activity_voucher_viewpager_button_prbar_container);
		cancelVoucher = (Button) findViewById(R.id.activity_voucher_cancel);
		confirmVoucher = (Button) findViewById(R.id.activity_voucher_confirm);

		// Position 1 gives a ListFragment, and every other position gives a ShelfFragment. With a
		// count of 2, that means position 0 is the shelf.
		viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int location) {
				org.holoeverywhere.app.Fragment fragment;
				switch (location) {
					case 1:
						fragment = new ListFragment(true);
						break;
					default:
						fragment = new ShelfFragment(true);
						break;
				}
				return fragment;
			}
		});
		viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.padding_medium));
		viewPager.setPageMarginDrawable(R.color.blue_light);

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZXScanHelper.setPlaySoundOnRead(false);
				ZXScanHelper.setCustomScanLayout(R.layout.scan_layout);
				// the result comes back in onActivityResult with this request code
				ZXScanHelper.scan(VoucherActivity.this, 12345);
			}
		});

		// A voucher kept in LoginManager resumes the confirmation step, with its code, instead of
		// code entry.
		if (LoginManager.getInstance().getVoucher() == null)
			setEnterCodeMode(false);
		else {
			codeEditText.setText(LoginManager.getInstance().voucherCode);
			setShowViewPager(LoginManager.getInstance().getVoucher());
		}
	}

	/**
	 * With loading true, inputs are disabled, the progress bar takes the button's place, and no
	 * new click listener is attached. With loading false, the button gets the listener that
	 * validates the code and submits it.
	 */
	private void setEnterCodeMode(final boolean loading) {
		viewPager.setVisibility(View.GONE);
		messageText.setText(R.string.activity_voucher_enter_number);
		messageText.setVisibility(View.VISIBLE);
		codeEditText.setVisibility(View.VISIBLE);
		codeEditText.setEnabled(!loading);
		scanButton.setVisibility(View.VISIBLE);
		scanButton.setEnabled(!loading);

		buttonPrbarLayout.setVisibility(View.VISIBLE);

		// INVISIBLE rather than GONE keeps each view's space, so the progress bar and the button
		// swap in place without the layout moving.
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		actionButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

		actionButton.setEnabled(!loading);
		actionButton.setText(R.string.execute);
		if (!loading) {
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Lowercases the code and strips everything except letters and digits. For
					// example, "PZ-1234 5678" becomes "pz12345678", which is 10 characters with a
					// valid prefix and passes the check below.
					String code = codeEditText.getText().toString().toLowerCase(Locale.getDefault())
							.replaceAll("[^a-z0-9]", "");
					if ((code.length() < 10)
							|| (!code.startsWith(VOUCHER_PREFIX_LOWER) && !code.startsWith(VOUCHER_PREFIX_ANOTHER_LOWER))) {
						showToast(getResources().getString(R.string.code_err));
						codeEditText.requestFocus();
					}
					else {
						// The listener exists only when loading is false, so !loading is true here
						// and the screen switches to its loading state.
						setEnterCodeMode(!loading);
						// Keeping the code in LoginManager lets onCreate restore it into the field
						// when a voucher is being resumed.
						LoginManager.getInstance().voucherCode = code;
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("u", StoringManager
								.getLastLogin(VoucherActivity.this)));
						nameValuePairs.add(new BasicNameValuePair("v", StoringManager
								.getVerification(VoucherActivity.this)));
						nameValuePairs.add(new BasicNameValuePair("t", code));
						// voucher check request
						new XMLDownloaderTask(getApplicationContext(), XMLDownloaderTask.ANS_TYPE_VOUCHER)
								.run(nameValuePairs);
					}
				}
			});
		}
		confirmationLayout.setVisibility(View.GONE);
	}

	/**
	 * Called after a successful voucher check with the returned Content; its owned status picks
	 * the question text and whether confirming is offered.
	 */
	private void setShowViewPager(final Content voucherContent) {
		viewPager.setVisibility(View.VISIBLE);
		// Any other owned status keeps the previous message text.
		switch (voucherContent.getOwnedStatus()) {
			case Content.OWNED_STATUS_NO:
				messageText.setText(R.string.activity_voucher_question_no);
				break;

			case Content.OWNED_STATUS_PART:
				messageText.setText(R.string.activity_voucher_question_part);
				break;

			case Content.OWNED_STATUS_ALL:
				messageText.setText(R.string.activity_voucher_question_all);
				break;
		}
		messageText.setVisibility(View.VISIBLE);
		codeEditText.setVisibility(View.GONE);
		scanButton.setVisibility(View.GONE);
		buttonPrbarLayout.setVisibility(View.GONE);

		confirmationLayout.setVisibility(View.VISIBLE);
		// When everything is already owned, only cancel is offered.
		if (voucherContent.getOwnedStatus() != Content.OWNED_STATUS_ALL) {
			confirmVoucher.setVisibility(View.VISIBLE);
			confirmVoucher.setEnabled(true);
			confirmVoucher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons are disabled until onDownloaded re-enables them on success, so
					// the request can't be sent twice.
					cancelVoucher.setEnabled(false);
					confirmVoucher.setEnabled(false);

					// confirm the voucher activation
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("u", StoringManager
							.getLastLogin(VoucherActivity.this)));
					nameValuePairs.add(new BasicNameValuePair("v", StoringManager
							.getVerification(VoucherActivity.this)));
					nameValuePairs.add(new BasicNameValuePair("r", "1"));
					// The field holds either the typed text or the stored voucherCode, so it is
					// normalized again before sending.
					String code = codeEditText.getText().toString().toLowerCase(Locale.getDefault())
							.replaceAll("[^a-z0-9]", "");
					nameValuePairs.add(new BasicNameValuePair("t", code));
					new XMLDownloaderTask(getApplicationContext(), XMLDownloaderTask.ANS_TYPE_VOUCHER_ACCEPTED).run(nameValuePairs);
				}
			});
		} else {
			confirmVoucher.setVisibility(View.GONE);
		}
		cancelVoucher.setEnabled(true);
		cancelVoucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the stored voucher stops onCreate from reopening the confirmation step
				// next time.
				LoginManager.getInstance().setVoucher(null);
				setEnterCodeMode(false);
			}
		});
	}

	/**
	 * Shows a server message by string resource; the Back button returns to code entry.
	 */
	private void setInfoMode(final int messageId) {
		viewPager.setVisibility(View.GONE);
		messageText.setText(messageId);
		messageText.setVisibility(View.VISIBLE);
		codeEditText.setVisibility(View.GONE);
		scanButton.setVisibility(View.GONE);

		buttonPrbarLayout.setVisibility(View.VISIBLE);

		progressBar.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.VISIBLE);

		actionButton.setEnabled(true);
		actionButton.setText(R.string.back);

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEnterCodeMode(false);
			}
		});
		confirmationLayout.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		final String simpleName = VoucherActivity.class.getSimpleName();
		// Listeners are registered under the class's simple name; onPause clears them by
		// registering null under the same key.
		LoginManager.getInstance().registerOnDownloadedInterface(simpleName, this);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(simpleName, this);
		LoginManager.getInstance().registerOnUpdatedInterface(simpleName, this);
		LoginManager.getInstance().registerLoadingInterface(this);
		LoginManager.getInstance().startBackgroundChecker(getApplicationContext());
	}

	@Override
	public void onPause() {
		final String simpleName = VoucherActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(simpleName, null);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(simpleName, null);
		LoginManager.getInstance().registerOnUpdatedInterface(simpleName, null);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.voucher, menu);
		// Once the menu exists, the spinner is synced with LoginManager's current loading value.
		setLoading(LoginManager.getInstance().getLoadingValue());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_help:
				Intent helpIntent = new Intent(VoucherActivity.this, HelpActivity.class);
				startActivityForResult(helpIntent, 0);
				return true;
			case R.id.action_about:
				Intent aboutIntent = new Intent(VoucherActivity.this, AboutActivity.class);
				startActivityForResult(aboutIntent, 0);
				return true;
			case R.id.action_slide_pagerview:
				// Toggles between the two pages: from 0, (0+1)%2 gives 1; from 1, (1+1)%2 gives 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % 2);
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 12345 is the request code passed to ZXScanHelper.scan.
		if (requestCode == 12345) {
			String result = ZXScanHelper.getScannedCode(data);
			// a scanned link carries the code after its last "t="
			if (result != null && result.startsWith("http") && result.contains("t=") && !result.endsWith("t="))
				result = result.split("t=")[result.split("t=").length - 1];
			// The raw scan result is checked without normalization. For example, a link ending in
			// "?t=pz12345678" is first cut to "pz12345678" by splitting on "t=" and taking the
			// last piece. A link ending in "t=" is left whole, because split drops the trailing
			// empty piece and the last piece would be the link's start. That whole link then fails
			// the prefix test.
			if (resultCode != RESULT_OK || result == null
					|| !(result.toLowerCase(Locale.getDefault()).startsWith(VOUCHER_PREFIX_LOWER) ||
					result.toLowerCase(Locale.getDefault()).startsWith(VOUCHER_PREFIX_ANOTHER_LOWER))
					|| result.length() < 10) {
				Toast.makeText(this, R.string.scan_err, Toast.LENGTH_LONG).show();
			}
			else {
				// Only fills the field; normalization and submission happen when the user presses
				// the action button.
				codeEditText.setText(result);
			}
		}
		else
			switch (resultCode) {
				// Help and About are started with request code 0, so a LOG_OUT_FLAG result from
				// them lands here.
				case VoucherActivity.LOG_OUT_FLAG:
					logOut();
					break;
			}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void logOut() {
		Intent returnIntent = new Intent();
		// The caller sees LOG_OUT_FLAG in its onActivityResult once this activity finishes.
		setResult(VoucherActivity.LOG_OUT_FLAG, returnIntent);
		finish();
	}

	@Override
	public void onEbookDownloaded(File downloadedFile, String fileName, String status) {
		// FileManager handles the file first, then each non-null child listener is told.
		FileManager.getInstance().onEbookDownloaded(downloadedFile, fileName, status, this);
		for (OnEbookDownloadedInterface ebookListener : ebookListeners) {
			if (ebookListener != null)
				ebookListener.onEbookDownloaded(downloadedFile, fileName, status);
		}
	}

	@Override
	public void onDownloaded(Content content, int type) {
		// Only the two voucher answer types are handled; any other type is ignored here, and child
		// listeners are not told.
		if (type == XMLDownloaderTask.ANS_TYPE_VOUCHER || type == XMLDownloaderTask.ANS_TYPE_VOUCHER_ACCEPTED) {
			for (OnDownloadedInterface downloadedListener : downloadedListeners) {
				downloadedListener.onDownloaded(content, type);
			}
			// STOP_LOADING comes from the implemented LoadingInterface.
			LoginManager.getInstance().setLoading(STOP_LOADING);
			// A null content with a positive type is treated as a connection failure and returns
			// to code entry.
			if (content == null) {
				if (type > 0) {
					showToast(getResources().getString(R.string.err_conn));
					setEnterCodeMode(false);
				}
			}
			else
				if (!content.status.equals("ok")) {
					if (content.status.equals("v_expired"))
						setInfoMode(R.string.voucher_voucher_after_time);
					else
						if (content.status.equals("no"))
							setEnterCodeMode(false);
						else
							if (content.status.equals("v_self_used"))
								setInfoMode(R.string.voucher_voucher_self_used);
							else
								if (content.status.equals("v_used"))
									setInfoMode(R.string.voucher_voucher_used);
								else
									if (content.status.equals("v_error"))
										setInfoMode(R.string.voucher_voucher_error);
									else
										if (content.status.equals("v_wait"))
											setInfoMode(R.string.voucher_voucher_wait);
										else
											if (content.status.equals("v_owned"))
												setInfoMode(R.string.voucher_voucher_owned);
											else
												if (content.status.equals("oldApp")) {
													showToast(getResources().getString(R.string.err_oldapp));
													logOut();
												}
												else {
													showToast(getResources().getString(R.string.err_logpass));
													logOut();
												}
				}
				else
					if (type == XMLDownloaderTask.ANS_TYPE_VOUCHER)
						setShowViewPager(content);
					else {
						cancelVoucher.setEnabled(true);
						confirmVoucher.setEnabled(true);
						finish();
					}
		}
	}

	/**
	 * Null arguments are skipped, so a child can register for only some callbacks. Registering the
	 * same listener twice makes it receive each callback twice.
	 */
	public void registerChildInterface(OnDownloadedInterface onDownloadedInterface,
			OnUpdatedInterface onUpdatedInterface, OnEbookDownloadedInterface onEbookDownloadedInterface) {
		if (onDownloadedInterface != null)
			downloadedListeners.add(onDownloadedInterface);
		if (onUpdatedInterface != null)
			updatedListeners.add(onUpdatedInterface);
		if (onEbookDownloadedInterface != null)
			ebookListeners.add(onEbookDownloadedInterface);
	}

	/**
	 * ArrayList.remove drops the first matching entry; a null or absent argument changes nothing.
	 */
	public void unregisterChildInterface(OnDownloadedInterface onDownloadedInterface,
			OnUpdatedInterface onUpdatedInterface, OnEbookDownloadedInterface onEbookDownloadedInterface) {
		downloadedListeners.remove(onDownloadedInterface);
		updatedListeners.remove(onUpdatedInterface);
		ebookListeners.remove(onEbookDownloadedInterface);
	}

	private void showToast(String toastText) {
		Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setLoading(int toLoad) {
		// Any positive value shows the title-bar spinner; zero or below hides it.
		setProgressBarIndeterminateVisibility(toLoad > 0);
	}

	@Override
	public void onUpdated(Content content, boolean notify) {
		for (OnUpdatedInterface updatedListener : updatedListeners) {
			updatedListener.onUpdated(content, notify);
		}
		// After forwarding an update to the children, the LoginManager background checker is
		// restarted.
		LoginManager.getInstance().restartBackgroundChecker(getApplicationContext());
	}
}
