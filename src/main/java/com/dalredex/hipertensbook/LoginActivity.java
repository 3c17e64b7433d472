/*
 * Runs the sign-in flow by swapping fragments in one container. A welcome fragment comes first,
 * then a choose fragment whose register and login button clicks this activity handles, then the
 * login or register fragment. Which fragment was showing, with its settings parcelable, is saved
 * in onSaveInstanceState and restored in onCreate. While resumed, download answers from
 * LoginManager are forwarded to every registered child fragment. A scan result is trimmed, checked
 * and handed to the register fragment.
 */
package com.dalredex.hipertensbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dalredex.hipertensbook.fragments.ChooseFragment;
import com.dalredex.hipertensbook.fragments.LoginFragment;
import com.dalredex.hipertensbook.fragments.RegisterFragment;
import com.dalredex.hipertensbook.fragments.WelcomeFragment;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.other.LoginManager;

import eu.branebex.zxscan.ZXScanHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.app.Activity;

public class LoginActivity extends Activity implements OnDownloadedInterface, View.OnClickListener {

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; zero means no press
	 * yet.
	 */
	long lastBackPressed = 0;
	
	/**
	 * Child listeners that receive each download answer in registration order; the same object
	 * added twice is called twice.
	 */
	ArrayList<OnDownloadedInterface> fragmentsInterfaces= new ArrayList<OnDownloadedInterface>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		boolean login = false, register = false, choose = false;
		LoginFragment.LoginFragmentSettings lfs = null;
		RegisterFragment.RegisterFragmentSettings rfs = null;
		
		// With no saved state, all flags stay false and the welcome fragment is shown; a settings
		// object is null if its key is absent from the bundle.
		if (savedInstanceState != null) {
			login = savedInstanceState.getBoolean(LoginFragment.class.getSimpleName());
			lfs = savedInstanceState.getParcelable(LoginFragment.LoginFragmentSettings.class.getSimpleName());
			register = savedInstanceState.getBoolean(RegisterFragment.class.getSimpleName());
			rfs = savedInstanceState.getParcelable(RegisterFragment.RegisterFragmentSettings.class.getSimpleName());
			choose = savedInstanceState.getBoolean(ChooseFragment.class.getSimpleName());
		}

		FragmentTransaction ftw = getSupportFragmentManager().beginTransaction();
		ftw.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		Fragment f;
		// Flags are checked in the order login, register, choose, so the first set one wins;
		// onSaveInstanceState sets at most one of them.
		if (login) {
			f = new LoginFragment(lfs);
			ftw.replace(R.id.activity_login_container, f);
		}else if (register) {
			f = new RegisterFragment(rfs);
			ftw.replace(R.id.activity_login_container, f);
		}else if(choose){
			f = new ChooseFragment();
			ftw.replace(R.id.activity_login_container, f);
		}else{
			f = new WelcomeFragment();
			ftw.replace(R.id.activity_login_container, f);
		}
		
		ftw.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);

		Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
		
		// Only login, register and choose are recorded, so a welcome fragment stores nothing and
		// comes back as the fallback on restore.
		if (f != null) {
			if (f instanceof LoginFragment) {
				saved.putBoolean(LoginFragment.class.getSimpleName(), true);
				LoginFragment.LoginFragmentSettings lfs = ((LoginFragment)f).getSettings();
				saved.putParcelable(LoginFragment.LoginFragmentSettings.class.getSimpleName(), lfs);
			}else if (f instanceof RegisterFragment) {
				saved.putBoolean(RegisterFragment.class.getSimpleName(), true);
				RegisterFragment.RegisterFragmentSettings rfs = ((RegisterFragment)f).getSettings();
				saved.putParcelable(RegisterFragment.RegisterFragmentSettings.class.getSimpleName(), rfs);
			}else if(f instanceof ChooseFragment){
				saved.putBoolean(ChooseFragment.class.getSimpleName(), true);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String key = LoginActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, this);
		
		
	}
	
	@Override
	public void onPause() {
		String key = LoginActivity.class.getSimpleName();
		LoginManager.getInstance().registerOnDownloadedInterface(key, null);
		
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
			
			// Login and register step back to the choose fragment instead of leaving;
			// passToFragment never adds to the back stack, so this is how back navigates between
			// them.
			if (f != null && (f instanceof LoginFragment || f instanceof RegisterFragment)) {
				passToFragment(new ChooseFragment());
			}else if (System.currentTimeMillis() - lastBackPressed < 2000) {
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

	
	@Override
	public void onDownloaded(Content c, int ans_type) {
		for (OnDownloadedInterface odi : fragmentsInterfaces) {
			odi.onDownloaded(c, ans_type);
		}
	}
	
	/**
	 * Fragments add themselves here; unregister removes only the first matching entry.
	 */
	public void registerChildInterface(OnDownloadedInterface odi) {
		fragmentsInterfaces.add(odi);
	}
	
	public void unregisterChildInterface(OnDownloadedInterface odi) {
		fragmentsInterfaces.remove(odi);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The choose fragment's buttons use this activity as their click listener, so their ids
		// are handled here.
		case R.id.fragment_choose_register_btn:		
			passToFragment(new RegisterFragment());
			break;
		case R.id.fragment_choose_login_btn:
			passToFragment(new LoginFragment());
			break;
		}
		
	}
	
	private void passToFragment(Fragment f) {
		FragmentTransaction ftw = getSupportFragmentManager().beginTransaction();
		// The fade animations are set before replace so they apply to this change; nothing is
		// added to the back stack.
		ftw.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ftw.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ftw.replace(R.id.activity_login_container, f);
		ftw.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 12345 are handled; other results are ignored.
		if (requestCode == 12345) {
			String scannedCode = ZXScanHelper.getScannedCode(data);
			// A scanned link is cut to the text after its last t=, so a link ending in
			// ?t=PZ12345678 leaves PZ12345678. A link ending in t= is kept whole and then fails
			// the prefix check below.
			if (scannedCode != null && scannedCode.startsWith("http") && (scannedCode.contains("t="))&& !scannedCode.endsWith("t=")) {
				String s[] = scannedCode.split("t=");
				scannedCode = s[s.length-1];
			}
			// A code is accepted when the scan returned RESULT_OK, the code starts with pz or vm
			// in any case, and it has at least ten characters; PZ12345678 has exactly ten and
			// passes.
			if ((resultCode == RESULT_OK) && (scannedCode != null && (scannedCode.toLowerCase(Locale.getDefault()).startsWith("pz") || scannedCode.toLowerCase(Locale.getDefault()).startsWith("vm")) && scannedCode.length()>=10)) {
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
				
				// An accepted code is dropped without a message when the register fragment is not
				// the one showing.
				if (f != null && f instanceof RegisterFragment
						) {
					((RegisterFragment)f).insertCode(scannedCode);
				}
			}else {
				// Also shown when the scan was cancelled, since any result code other than
				// RESULT_OK lands here.
				Toast.makeText(this, R.string.scan_err, Toast.LENGTH_LONG).show();
			}
		}
	}

}
