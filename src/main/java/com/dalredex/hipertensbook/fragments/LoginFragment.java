/*
 * Runs the login form: it checks that both fields are filled, hashes the password with
 * LoginManager.SHA1withSalt and starts an XMLDownloaderTask, then reacts in onDownloaded as a
 * listener registered with its LoginActivity host while resumed. While a request runs, the form is
 * locked and a progress view is shown. The isLoading flag records this, so a rebuilt view shows
 * the same state. getSettings and setSettings carry the typed text and that flag to another
 * instance, and LoginFragmentSettings can write them to a Parcel.
 */
package com.dalredex.hipertensbook.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class LoginFragment extends Fragment implements OnDownloadedInterface {
	Button login_btn = null;
	EditText login = null;
	EditText password = null;
	View prBar = null;
	/**
	 * True from the moment a request starts until onDownloaded ends it; read by onCreateView and
	 * getSettings.
	 */
	private boolean isLoading = false;
	private String savedLogin = "";
	private String savedPassword = "";

	public LoginFragment() {
	}

	public LoginFragment(LoginFragmentSettings lfs) {
		this();

		if (lfs != null)
			setSettings(lfs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
		login_btn = (Button) rootView.findViewById(R.id.fragment_login_login_btn);

		login = (EditText) rootView.findViewById(R.id.fragment_login_login);
		// Text handed in through setSettings wins; otherwise the last login saved after a
		// successful sign-in fills the field.
		if (savedLogin.length() > 0)
			login.setText(savedLogin);
		else
			login.setText(StoringManager.getLastLogin(getActivity()));

		password = (EditText) rootView.findViewById(R.id.fragment_login_password);
		password.setText(savedPassword);

		prBar = rootView.findViewById(R.id.fragment_login_prbar);

		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClick(v);
			}
		});
		
		// Re-locks the form when the view is rebuilt during a pending request.
		if (isLoading)
			enableLoading();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((LoginActivity) getActivity()).registerChildInterface(this);
	}

	@Override
	public void onPause() {
		((LoginActivity) getActivity()).unregisterChildInterface(this);
		super.onPause();
	}

	private void onLoginClick(View v) {
		String loginText = login.getText().toString();
		String passwordText = password.getText().toString();

		// An empty field blocks the request and leaves the form usable.
		if (loginText.length() < 1 || passwordText.length() < 1) {
			showToast(getResources().getString(R.string.err_logpass));
			return;
		}
		
		enableLoading();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("u", loginText));
		// The server gets the user name as "u" and the salted SHA-1 hash as "v", not the typed
		// password text.
		nameValuePairs.add(new BasicNameValuePair("v", LoginManager.SHA1withSalt(passwordText)));
		
		new XMLDownloaderTask(getActivity().getApplicationContext(), XMLDownloaderTask.ANS_TYPE_CONTENT_FIRST).run(nameValuePairs);
	}

	private void enableLoading() {
		login_btn.setVisibility(View.INVISIBLE);
		prBar.setVisibility(View.VISIBLE);
		login.setEnabled(false);
		password.setEnabled(false);
		isLoading = true;
	}

	private void disableLoading() {
		isLoading = false;
		login_btn.setVisibility(View.VISIBLE);
		prBar.setVisibility(View.INVISIBLE);
		login.setEnabled(true);
		password.setEnabled(true);
	}

	@Override
	public void onDownloaded(Content content, int type) {
		// Register replies are not handled here, but they still unlock the form below.
		if (type != XMLDownloaderTask.ANS_TYPE_REGISTER) {
			if(content == null) {
				showToast(getResources().getString(R.string.err_conn));
			}
			else if (content.status.equals("oldApp"))
				showToast(getResources().getString(R.string.err_oldapp));
			else if (content.status.equals("ok")) {
				prBar.setVisibility(View.INVISIBLE);
				// Stores the login for the next start, and the same salted hash that was sent as
				// verification.
				StoringManager.setLastLogin(getActivity(), login.getText().toString());
				StoringManager.setVerification(getActivity(), LoginManager.SHA1withSalt(password.getText().toString()));

				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("897605", true);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				getActivity().finish();
				// Returns before disableLoading, since the activity is finishing.
				return;
			}
			else
				showToast(getResources().getString(R.string.err_logpass));
		}
		
		// Reached on every outcome except success, so errors give the form back to the user.
		disableLoading();
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	public LoginFragmentSettings getSettings() {
		LoginFragmentSettings lfs = new LoginFragmentSettings();
		
		lfs.isRunning = isLoading;
		lfs.l = login.getText().toString();
		lfs.p = password.getText().toString();
		
		return lfs;
	}

	/**
	 * Fields are kept for onCreateView; views are updated now only if they already exist.
	 */
	public void setSettings(LoginFragmentSettings lfs) {
		savedLogin = lfs.l;
		savedPassword = lfs.p;
		isLoading = lfs.isRunning;
		
		if (login != null)
			login.setText(savedLogin);
		if (password != null)
			password.setText(savedPassword);
	}

	public class LoginFragmentSettings implements Parcelable {
		public String l = "";
		public String p = "";
		public boolean isRunning = false;
		
		public LoginFragmentSettings() { }
		
		public LoginFragmentSettings(Parcel in) {
			this();
			
			l = in.readString();
			p = in.readString();
			// Must read in the order writeToParcel writes: login, password, then the flag, which
			// is stored as 0 for true and 1 for false.
			isRunning = in.readInt() == 0;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(l);
			dest.writeString(p);
			dest.writeInt(isRunning ? 0 : 1);
		}
		
		public final Parcelable.Creator<LoginFragmentSettings> CREATOR = new Parcelable.Creator<LoginFragmentSettings>() {
			@Override
			public LoginFragmentSettings createFromParcel(Parcel in) {
				return new LoginFragmentSettings(in);
			}

			@Override
			public LoginFragmentSettings[] newArray(int size) {
				return new LoginFragmentSettings[size];
			}
		};
	}
}
