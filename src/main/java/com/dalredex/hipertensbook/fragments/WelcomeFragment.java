/*
 * A splash screen shown inside LoginActivity that either auto-logs in with stored credentials or
 * moves on to ChooseFragment. onResume takes one of two paths. With no stored verification value,
 * it switches to ChooseFragment after DELAY or on a tap. Otherwise it shows the progress bar and
 * starts an XMLDownloaderTask login request. The fragment registers itself with the activity only
 * while it is resumed, and onDownloaded handles the answer. A successful login schedules
 * MainActivity, a non-OK status returns to ChooseFragment, and a null answer loads saved content.
 * Every delayed switch goes through the shared Handler h.
 */
package com.dalredex.hipertensbook.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalredex.hipertensbook.LoginActivity;
import com.dalredex.hipertensbook.MainActivity;
import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.widget.Toast;

public class WelcomeFragment extends Fragment implements OnDownloadedInterface{
	
	/**
	 * Milliseconds passed to postDelayed, so each automatic switch waits 3 seconds.
	 */
	private static final int DELAY = 3000;
	
	RelativeLayout rl = null;
	View prBar = null;
	/**
	 * Holds whichever delayed switch is pending; onPause clears all its callbacks and nulls it so
	 * nothing fires while the fragment is paused.
	 */
	Handler h = null;
	
	String login = "";
	String salted_password = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container, false);
		
		// Both values are read each time the view is created; an empty verification value sends
		// onResume down the ChooseFragment path.
		login = StoringManager.getLastLogin(getActivity());
		salted_password = StoringManager.getVerification(getActivity());
		
		rl = (RelativeLayout) rootView.findViewById(R.id.fragment_welcome_rl);
		prBar = rootView.findViewById(R.id.fragment_welcome_prbar);
		
		return rootView;
	}
	
	@Override
	public void onPause(){
		((LoginActivity) getActivity()).unregisterChildInterface(this);
		// Cancels passToChoose or passToLog if still queued, so neither runs after the fragment
		// leaves the foreground.
		if(h != null){
			h.removeCallbacksAndMessages(null);
			h = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		((LoginActivity) getActivity()).registerChildInterface(this);
		
		if(salted_password.length() == 0){
			h = new Handler();
			h.postDelayed(passToChoose, DELAY);
			rl.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A tap skips the wait: the queued post is removed first so the switch cannot
					// run a second time, then it runs at once.
					if(h != null)
						h.removeCallbacks(passToChoose);
					passToChoose.run();
				}
			});
		}else{
			enableLoading();
			
			// The request carries the stored login as "u" and the stored verification value as
			// "v".
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("u", login));
			nameValuePairs.add(new BasicNameValuePair("v", salted_password));
			
			new XMLDownloaderTask(getActivity().getApplicationContext(), XMLDownloaderTask.ANS_TYPE_CONTENT_LOGIN).run(nameValuePairs);
		}
	}
	
	Runnable passToChoose = new Runnable(){
		@Override
		public void run() {
			
			// Drops the tap listener so a later tap cannot start a second replacement.
			rl.setOnClickListener(null);
			FragmentTransaction ftw = getActivity().getSupportFragmentManager().beginTransaction();
			ftw.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			ftw.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ftw.replace(R.id.activity_login_container, new ChooseFragment());
			ftw.commit();
		}
	};
	
	Runnable passToLog = new Runnable(){
		@Override
		public void run() {
			// getActivity() returns null once the fragment is detached, so a late post does
			// nothing instead of throwing.
			if(getActivity() != null){
				Intent intent = new Intent(getActivity(), MainActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// Finishing LoginActivity keeps Back from returning to this splash screen.
				getActivity().finish();	
			}
		}		
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onDownloaded(Content content, int ans_type) {
		Context ctx = getActivity().getApplicationContext();
		// Register answers skip the null and status checks and go straight to
		// disableLoading.
		if(ans_type != XMLDownloaderTask.ANS_TYPE_REGISTER){
			if(content == null){
				// no answer: fall back to the content saved on the device
				AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						// Reading saved content runs off the UI thread; onPostExecute then calls
						// disableLoading back on the UI thread.
						LoginManager.getInstance().setContent(StoringManager.getInstance(ctx).loadSavedContent(), null);
						return null;
					}
					@Override
					protected void onPostExecute(Void v){
						disableLoading();
					}
				};
				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
				// executor keeps this load from queuing behind other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					at.execute();
				return;
			}				
			if(!content.status.equals(Content.STATUS_OK)){
				showToast(getResources().getString(R.string.err_logpass));
				// After the error toast, the user is sent back to ChooseFragment after the same
				// DELAY.
				h = new Handler();
				h.postDelayed(passToChoose, DELAY);
				prBar.setVisibility(View.INVISIBLE);
				return;
			}
		}
		// Reached for register answers and OK answers; it only schedules anything when
		// LoginManager reports a logged-in user.
		disableLoading();
	}
	
	public void showToast(String text){
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
	private void enableLoading(){
		prBar.setVisibility(View.VISIBLE);
	}
	
	private void disableLoading(){
		if(LoginManager.getInstance().isLogged()){
			// Clears any other pending post first, so passToLog is the only switch that fires.
			if(h != null){
				h.removeCallbacksAndMessages(null);
				h = null;
			}
			h = new Handler();
			h.postDelayed(passToLog, DELAY);
		}
	}
}
