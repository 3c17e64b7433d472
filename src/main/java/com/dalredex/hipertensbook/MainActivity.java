/*
 * Hosts the signed-in screen: a two-page pager with the shelf and the list, an action bar menu,
 * and a progress spinner driven by LoginManager's loading value. While resumed, it registers
 * itself with LoginManager for download, ebook, update and loading callbacks and starts the
 * background checker. Each callback is fanned out to child fragments that registered through
 * registerChildInterface. Download answers become status messages. A credential failure, an
 * outdated-app status or a LOG_OUT_FLAG result from a child screen each end in logOut, which
 * returns to LoginActivity.
 */
package com.dalredex.hipertensbook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalredex.hipertensbook.fragments.ListFragment;
import com.dalredex.hipertensbook.fragments.ShelfFragment;
import com.dalredex.hipertensbook.interfaces.LoadingInterface;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnEbookDownloadedInterface;
import com.dalredex.hipertensbook.interfaces.OnUpdatedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.drawable.ColorDrawable;
import org.holoeverywhere.widget.Toast;

public class MainActivity extends Activity implements OnEbookDownloadedInterface, OnDownloadedInterface, LoadingInterface, OnUpdatedInterface{

	/**
	 * Result code that child screens such as about and help set before finishing, to ask this
	 * activity to log out.
	 */
	public static final int LOG_OUT_FLAG = 124332;
	
	ViewPager vp;
	
	long lastBackPressed = 0;
	
	Handler h = new Handler();
	
	/**
	 * Child listeners for the three callback kinds; nulls are never added, and each list calls its
	 * members in registration order.
	 */
	ArrayList<OnDownloadedInterface> odis = new ArrayList<OnDownloadedInterface>();
	ArrayList<OnUpdatedInterface> ouis = new ArrayList<OnUpdatedInterface>();
	ArrayList<OnEbookDownloadedInterface> oedis = new ArrayList<OnEbookDownloadedInterface>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The title is built as HTML so it can be drawn bold and white on the dark blue bar.
		String title = "<b><font color='#ffffff'>"+getResources().getString(R.string.app_name)+"</font></b>";
		getSupportActionBar().setTitle(Html.fromHtml(title));
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.blue_dark)));
		
		vp = (ViewPager)findViewById(R.id.activity_main_viewpager);
		// The state adapter creates a fresh fragment whenever a page is needed; position 1 is the
		// list, and every other position, here only 0, is the shelf.
		FragmentStatePagerAdapter pa = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return 2;
			}
			
			@Override
			public Fragment getItem(int position) {
				Fragment f;
				switch(position) {
				case 1:
					f = new ListFragment();
					break;
				default:
					f = new ShelfFragment();
					break;
				}
				
				return f;
			}
		};
		
		vp.setAdapter(pa);
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String key = MainActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, this);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(key, this);
		LoginManager.getInstance().registerOnUpdatedInterface(key, this);
		LoginManager.getInstance().registerLoadingInterface(this);
		// The background checker is started on every resume, and onUpdated restarts it after each
		// update.
		LoginManager.getInstance().startBackgroundChecker(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		String key = MainActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, null);
		LoginManager.getInstance().registerOnEbookDownloadedInterface(key, null);
		LoginManager.getInstance().registerOnUpdatedInterface(key, null);
		
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// The menu can be built after a download has started, so the spinner is set from the
		// current loading value instead of being assumed off.
		setLoading(LoginManager.getInstance().getLoadingValue());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean retVal;
		switch (id) {
			case R.id.action_refresh:{
				// Progress is shown here; onDownloaded stops it when the answer
				// arrives.
				LoginManager.getInstance().setLoading(START_LOADING);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The request carries the last login as u and the stored verification as v; the
				// task is created with ANS_TYPE_CONTENT as its answer type.
				nameValuePairs.add(new BasicNameValuePair("u", StoringManager
						.getLastLogin(this)));
				nameValuePairs.add(new BasicNameValuePair("v", StoringManager
						.getVerification(this)));
				new XMLDownloaderTask(getApplicationContext(), XMLDownloaderTask.ANS_TYPE_CONTENT).run(nameValuePairs);
				retVal = true;
				break;
			}
			case R.id.action_help:{
				Intent helpIntent = new Intent(this, HelpActivity.class);
				// Help, about and voucher are started for result, so a LOG_OUT_FLAG they return
				// reaches onActivityResult.
				startActivityForResult(helpIntent, 0);
				retVal = true;
				break;
			}
			case R.id.action_about:
				Intent openingintent = new Intent(this,
						AboutActivity.class);
				startActivityForResult(openingintent, 0);
				retVal = true;
				break;
			case R.id.action_logout:
				logOut();
				retVal = true;
				break;
			case R.id.action_voucher:
				Intent voucherIntent = new Intent(this, VoucherActivity.class);
				startActivityForResult(voucherIntent, 0);
				retVal = true;
				break;
			case R.id.action_slide_pagerview:
				// Toggles between the two pages: from 0 it goes to 1, and from 1 to (1+1)%2 = 0.
				vp.setCurrentItem((vp.getCurrentItem() + 1) % 2);
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
	
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (System.currentTimeMillis() - lastBackPressed < 2000) {
				// FileManager is told before the activity finishes on the second back press; the
				// 2000 ms window matches LoginActivity's.
				FileManager.getInstance().bye();
				finish();
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.exit_toast),
						Toast.LENGTH_SHORT).show();
				lastBackPressed = System.currentTimeMillis();
			}
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	public void logOut() {
		
		// The stored verification and the content are cleared before LoginActivity starts, so
		// later requests read the cleared verification.
		StoringManager.setVerification(this, "");
		LoginManager.getInstance().setContent(null, getApplicationContext());
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Cached bitmaps are cleared before this activity finishes.
		ImageDownloader.getInstance().clearBitmaps();
		finish();
	}
	
	
	@Override
	public void onEbookDownloaded(File downloadedFile, String fileName, String status) {
		// FileManager handles the file first, and children are then notified with the same
		// arguments.
		FileManager.getInstance().onEbookDownloaded(downloadedFile, fileName, status, this);

		for (OnEbookDownloadedInterface oedi : oedis) {
			if (oedi != null) oedi.onEbookDownloaded(downloadedFile, fileName, status);
		}
		
	}

	@Override
	public void onDownloaded(Content c, int ans_type) {
		// Children get the answer before the spinner stops and before any logout below.
		for (OnDownloadedInterface odi : odis) odi.onDownloaded(c, ans_type);
		LoginManager.getInstance().setLoading(STOP_LOADING);
		if (c == null) {
			// A null answer shows the connection error only when ans_type is positive; otherwise
			// nothing is shown.
			if (ans_type > 0) showToast(getResources().getString(R.string.err_conn));
		} else {
			// ok and no show nothing, and each voucher status shows its own message. oldApp and
			// any unrecognized status also log out; for example, a status of "bad" shows the
			// err_logpass message and returns to LoginActivity.
			if (!(c.status.equals("ok"))) {
				if(c.status.equals("v_expired")){
					showToast(getResources().getString(R.string.voucher_voucher_after_time));
				}else if(!(c.status.equals("no"))){
					if(c.status.equals("v_self_used")){
						showToast(getResources().getString(R.string.voucher_voucher_self_used));
					}else if(c.status.equals("v_used")){
						showToast(getResources().getString(R.string.voucher_voucher_used));
					}else if(c.status.equals("v_error")){
						showToast(getResources().getString(R.string.voucher_voucher_error));
					}else if(c.status.equals("v_wait")){
						showToast(getResources().getString(R.string.voucher_voucher_wait));
					}else if(c.status.equals("v_owned")){
						showToast(getResources().getString(R.string.voucher_voucher_owned));
					}else if(c.status.equals("oldApp")){
						showToast(getResources().getString(R.string.err_oldapp));
						logOut();
					}else{
						showToast(getResources().getString(R.string.err_logpass));
						logOut();
					}
				
				}
			}
		}
	}
	
	/**
	 * A null argument skips that list, so a child can register for only the callbacks it
	 * implements.
	 */
	public void registerChildInterface(OnDownloadedInterface odi, OnUpdatedInterface oui, OnEbookDownloadedInterface oedi) {
		if (odi != null) odis.add(odi);
		if (oui != null) ouis.add(oui);
		if (oedi != null) oedis.add(oedi);
	}
	
	/**
	 * ArrayList.remove removes only the first equal entry; a null argument removes nothing, since
	 * no nulls are stored.
	 */
	public void unregisterChildInterface(OnDownloadedInterface odi, OnUpdatedInterface oui, OnEbookDownloadedInterface oedi) {
		odis.remove(odi);
		ouis.remove(oui);
		oedis.remove(oedi);
	}
	
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void setLoading(int isLoading) {
		// Any positive value shows the spinner, and zero or a negative value hides it.
		setProgressBarIndeterminateVisibility(isLoading>0);
	}

	@Override
	public void onUpdated(Content c, boolean notify) {
		for (OnUpdatedInterface oui : ouis) {
			oui.onUpdated(c, notify);
		}
		
		// The background checker is restarted only after the children have seen the update.
		LoginManager.getInstance().restartBackgroundChecker(getApplicationContext());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the result code is checked, so LOG_OUT_FLAG from any screen started for result,
		// whatever its request code, leads to the credential error toast and logout.
		switch (resultCode) {
		case LOG_OUT_FLAG: {
			showToast(getResources().getString(R.string.err_logpass));
			logOut();
		}
			break;
		default:
			break;
		}
	}

}
