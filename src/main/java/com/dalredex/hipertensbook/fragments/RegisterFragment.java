/*
 * Drives the registration form: it validates the user's input, sends it to the server as a
 * register request, and on success chains a login request before opening MainActivity. Network
 * answers come back through onDownloaded, which the host LoginActivity delivers only while this
 * fragment is registered between onResume and onPause. The field values, the accept-terms flag and
 * the loading flag are kept in plain fields and in RegisterFragmentSettings. This lets the host
 * read the form with getSettings and feed it back with setSettings before or after the view
 * exists. onCreateView then re-applies them.
 */
package com.dalredex.hipertensbook.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pagesuite.flowtext.FlowTextView;
import com.dalredex.hipertensbook.LoginActivity;
import com.dalredex.hipertensbook.MainActivity;
import com.dalredex.hipertensbook.R;
import com.dalredex.hipertensbook.interfaces.OnDownloadedInterface;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import eu.branebex.zxscan.ZXScanHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

public class RegisterFragment extends Fragment implements OnDownloadedInterface {

	Button register_btn = null;
	Button scan_btn = null;
	EditText name_et = null, surname_et = null, mail_et = null, pass_et = null,
			pass_again_et = null, code_et = null, pwz_et = null;
	View prBar = null;
	/**
	 * isLoading survives view recreation so onCreateView can lock the form again. isChecked is the
	 * accept-terms state, toggled only by tapping the check image.
	 */
	private boolean isLoading = false, isChecked = false;

	/**
	 * Values held here come from setSettings and are copied into the EditTexts when onCreateView
	 * builds them.
	 */
	private String name = "", surname = "", mail = "", pass = "", pass_again = "",
			code = "";
	private long pwz = 0;

	public RegisterFragment() {
	}

	/**
	 * Lets the host restore a previous form state; a null settings object leaves every field at
	 * its default.
	 */
	public RegisterFragment(RegisterFragmentSettings rfs) {
		this();
		if (rfs != null)
			setSettings(rfs);
	}

	FlowTextView acceptMe = null;
	ImageView acceptMeCheckImage = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_register, container, false);
		register_btn = (Button) rootView
				.findViewById(R.id.fragment_register_register_btn);
		scan_btn = (Button) rootView.findViewById(R.id.fragment_register_scan_btn);
		name_et = (EditText) rootView.findViewById(R.id.fragment_register_name);
		name_et.setText(name);
		surname_et = (EditText) rootView
				.findViewById(R.id.fragment_register_surname);
		surname_et.setText(surname);
		mail_et = (EditText) rootView.findViewById(R.id.fragment_register_mail);
		mail_et.setText(mail);
		pwz_et = (EditText) rootView.findViewById(R.id.fragment_register_pwz);
		// A pwz of 0 means "not entered", so the field is left empty rather than showing "0".
		if(pwz != 0)
			pwz_et.setText(pwz + "");
		pass_et = (EditText) rootView.findViewById(R.id.fragment_register_pass);
		pass_et.setText(pass);
		pass_again_et = (EditText) rootView
				.findViewById(R.id.fragment_register_pass_again);
		pass_again_et.setText(pass_again);
		code_et = (EditText) rootView.findViewById(R.id.fragment_register_code);
		code_et.setText(code);

		acceptMeCheckImage = (ImageView) rootView
				.findViewById(R.id.fragment_register_accept_me_check_image);

		acceptMe = (FlowTextView) rootView
				.findViewById(R.id.fragment_register_accept_me);

		// Converts 8 sp to pixels for the current density and font scale, then truncates to int;
		// for example a scale factor of 2.0 gives 16.
		float asPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
				getResources().getDisplayMetrics());

		acceptMe.setTextSize((int) asPx);
		acceptMe.setText(getString(R.string.register_accept_me));
		acceptMe.invalidate();
		acceptMeCheckImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChecked = !isChecked;
				setChecked(isChecked);
			}
		});

		prBar = rootView.findViewById(R.id.fragment_register_prbar);
		register_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRegisterClick(v);
			}
		});

		scan_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZXScanHelper.setPlaySoundOnRead(false);
				
				ZXScanHelper.setCustomScanLayout(R.layout.scan_layout);

				// The scanned code is expected to reach this fragment through insertCode, called
				// by the host activity.
				ZXScanHelper.scan(getActivity(), 12345);

			}
		});

		// Re-applies the loading lock and checkbox image after the view is rebuilt, because the
		// new widgets start enabled and unchecked.
		if (isLoading)
			enableLoading();
		setChecked(isChecked);
		return rootView;

	}

	@Override
	public void onResume() {
		// The cast requires the host to be LoginActivity; any other host throws ClassCastException
		// here and in onPause.
		super.onResume();
		((LoginActivity) getActivity()).registerChildInterface(this);
	}

	@Override
	public void onPause() {
		((LoginActivity) getActivity()).unregisterChildInterface(this);
		super.onPause();
	}

	/**
	 * Checks each field in screen order and stops at the first failure, showing a toast and
	 * focusing that field. Only when all pass does it lock the form and send the request; its
	 * answer arrives in onDownloaded as ANS_TYPE_REGISTER.
	 */
	private void onRegisterClick(View v) {
		String name = name_et.getText().toString();
		if (name.length() < 1) {
			showToast(getResources().getString(R.string.name_err));
			name_et.requestFocus();
			return;
		}

		String surname = surname_et.getText().toString();
		if (surname.length() < 1) {
			showToast(getResources().getString(R.string.surname_err));
			surname_et.requestFocus();
			return;
		}
		String mail = mail_et.getText().toString();
		if (mail.length() < 1) {
			showToast(getResources().getString(R.string.mail_err));
			mail_et.requestFocus();
			return;
		}
		String pwz = pwz_et.getText().toString();

		// Unparsable text leaves pwzLong at 0, so "abc", an empty field and "0" are all rejected
		// by the same check.
		long pwzLong = 0;
		try {
			pwzLong = Long.parseLong(pwz);
		} catch (Exception e) {
		}
		if (pwzLong == 0) {
			showToast(getResources().getString(R.string.pwz_err));
			pwz_et.requestFocus();
			return;
		}

		String pass = pass_et.getText().toString();
		if (pass.length() < 6) {
			showToast(getResources().getString(R.string.pass_err));
			pass_et.requestFocus();
			return;
		}
		String pass_again = pass_again_et.getText().toString();
		if (pass_again.length() < 1) {
			showToast(getResources().getString(R.string.pass_again_err));
			pass_again_et.requestFocus();
			return;
		}
		if (!pass.equals(pass_again)) {
			showToast(getResources().getString(R.string.pass_again_diff_err));
			pass_again_et.requestFocus();
			return;
		}

		String code = prepareCode();

		// The cleaned code must be at least 10 characters and start with "pz" or "vm"; for example
		// "PZ-12 34 56 78" becomes "pz12345678" (10 characters) and passes.
		if (code.length() < 10 || !(code.startsWith("pz") || code.startsWith("vm"))) {
			showToast(getResources().getString(R.string.code_err));
			code_et.requestFocus();
			return;
		}
		if (isChecked == false) {
			showToast(getResources().getString(R.string.check_err));
			return;
		}

		enableLoading();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("n", name_et.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("s", surname_et.getText().toString()));

		nameValuePairs.add(new BasicNameValuePair("e", mail_et.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("u", pwz_et.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("p", pass_et.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("t", prepareCode()));

		// MOBILE_VAL concatenates the values in the exact order added above (n, s, e, u, p, t). It
		// is built before "a" is appended, so "a" is not part of its own input.
		// getServerValidation relies on the same order.
		String MOBILE_VAL = "";

		for (NameValuePair nvp : nameValuePairs) {
			MOBILE_VAL += nvp.getValue();
		}
		nameValuePairs.add(new BasicNameValuePair("a", LoginManager
				.SHA1withSalt(normalize(MOBILE_VAL))));

		new XMLDownloaderTask(getActivity().getApplicationContext(), XMLDownloaderTask.ANS_TYPE_REGISTER).run(
				nameValuePairs);
	}

	/**
	 * Removes accents by decomposing to NFD and stripping combining marks, then lowercases with
	 * the default locale. Both hashes sent to and checked from the server pass through it, so
	 * changing it changes every signature.
	 */
	private static String normalize(String str) {

		str = str.replace("\ufffd", "l");
		str = str.replace("\ufffd", "l");
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = str.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return str.toLowerCase(Locale.getDefault());
	}

	/**
	 * Lowercases and keeps only a-z and 0-9, so spaces, dashes and accented letters are dropped
	 * from the code.
	 */
	private String prepareCode() {
		return code_et.getText().toString().toLowerCase(Locale.getDefault())
				.replaceAll("[^a-z0-9]", "");
	}

	/**
	 * The null check lets this run before the view exists without failing.
	 */
	private void setChecked(boolean isChecked) {
		if (acceptMeCheckImage != null) {
			if (isChecked) {
				acceptMeCheckImage
						.setImageResource(R.drawable.btn_check_on_holo_light);
			} else {
				acceptMeCheckImage
						.setImageResource(R.drawable.btn_check_off_holo_light);
			}
		}
	}

	/**
	 * Hides the register button behind the progress bar and disables every input, so a second
	 * request can't be started. It also sets isLoading so a rebuilt view restores this state.
	 */
	private void enableLoading() {
		register_btn.setVisibility(View.INVISIBLE);
		prBar.setVisibility(View.VISIBLE);
		scan_btn.setEnabled(false);
		name_et.setEnabled(false);
		surname_et.setEnabled(false);
		pwz_et.setEnabled(false);
		mail_et.setEnabled(false);
		pass_et.setEnabled(false);
		pass_again_et.setEnabled(false);
		code_et.setEnabled(false);
		isLoading = true;
	}

	private void disableLoading() {
		isLoading = false;
		register_btn.setVisibility(View.VISIBLE);
		prBar.setVisibility(View.INVISIBLE);
		scan_btn.setEnabled(true);
		name_et.setEnabled(true);
		surname_et.setEnabled(true);
		pwz_et.setEnabled(true);
		mail_et.setEnabled(true);
		pass_et.setEnabled(true);
		pass_again_et.setEnabled(true);
		code_et.setEnabled(true);
	}

	@Override
	public void onDownloaded(Content content, int ans_type) {
		if (ans_type == XMLDownloaderTask.ANS_TYPE_REGISTER) {
			onRegister(content);
		} else {
			if (content == null) {
				showToast(getResources().getString(R.string.err_conn));
			} else {
				// On "ok" the method returns without calling disableLoading, so the form stays
				// locked while this activity finishes.
				if (content.status.equals("oldApp"))
					showToast(getResources().getString(R.string.err_oldapp));
				else if (content.status.equals("ok")) {
					prBar.setVisibility(View.INVISIBLE);
					StoringManager.setLastLogin(getActivity(), pwz_et.getText()
							.toString());
					// Stores the salted SHA-1 of the password, not the password itself, as the
					// saved verification value.
					StoringManager.setVerification(getActivity(), LoginManager
							.SHA1withSalt(pass_et.getText().toString()));
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("897605", true);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					getActivity().finish();

					return;
				} else {
					showToast(getResources().getString(R.string.err_logpass));
				}
			}
			disableLoading();
		}

	}

	/**
	 * Maps each server error status to a toast and unlocks the form. On "ok" it also checks
	 * content.auth against a locally computed signature, and only if they match does it send the
	 * login request, keeping the form locked until onDownloaded handles that answer.
	 */
	private void onRegister(Content content) {
		if (content == null) {
			showToast(getResources().getString(R.string.err_conn));
		} else {
			if (content.status.equals("oldApp"))
				showToast(getResources().getString(R.string.err_oldapp));
			else if (content.status.equals("e_registration"))
				showToast(getResources().getString(R.string.err_e_registration));
			else if (content.status.equals("e_email"))
				showToast(getResources().getString(R.string.mail_err));
			else if (content.status.equals("e_pwz"))
				showToast(getResources().getString(R.string.pwz_err));
			else if (content.status.equals("e_pass"))
				showToast(getResources().getString(R.string.err_e_pass));
			else if (content.status.equals("e_name"))
				showToast(getResources().getString(R.string.name_err));
			else if (content.status.equals("e_surname"))
				showToast(getResources().getString(R.string.surname_err));
			else if (content.status.equals("v_error"))
				showToast(getResources().getString(R.string.voucher_voucher_error));
			else if (content.status.equals("v_used"))
				showToast(getResources().getString(R.string.voucher_voucher_used));
			else if (content.status.equals("e_parameters"))
				showToast(getResources().getString(R.string.err_register));
			else if (!content.status.equals("ok")) {
				// Any status not listed above, including an unknown one, falls back to the generic
				// registration error.
				showToast(getResources().getString(R.string.err_register));
			} else {
				showToast(getString(R.string.register_success));
				if (content.auth.equals(getServerValidation())) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs
							.add(new BasicNameValuePair("u", pwz_et.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("v", LoginManager
							.SHA1withSalt(pass_et.getText().toString())));
					new XMLDownloaderTask(getActivity().getApplicationContext(), XMLDownloaderTask.ANS_TYPE_CONTENT_FIRST)
							.run(nameValuePairs);
					return;
				} else
					showToast(getString(R.string.err_logpass));
			}
		}
		disableLoading();
	}

	/**
	 * Concatenates the same values in the same order as MOBILE_VAL, but hashes with the server
	 * salt, so a matching auth shows the answer was made for exactly this input.
	 */
	private String getServerValidation() {
		String validMe = name_et.getText().toString()
				+ surname_et.getText().toString() + mail_et.getText().toString()
				+ pwz_et.getText().toString() + pass_et.getText().toString()
				+ prepareCode();

		return LoginManager.SHA1withServerSalt(normalize(validMe));
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads straight from the EditTexts, so it must only be called after onCreateView has created
	 * them. A pwz that isn't a number is stored as 0.
	 */
	public RegisterFragmentSettings getSettings() {
		RegisterFragmentSettings rfs = new RegisterFragmentSettings();

		rfs.isRunning = isLoading;
		rfs.isChecked = isChecked;
		rfs.name = name_et.getText().toString();
		rfs.surname = surname_et.getText().toString();
		rfs.mail = mail_et.getText().toString();
		try {
			rfs.pwz = Long.parseLong(pwz_et.getText().toString());
		} catch (Exception e) {
			rfs.pwz = 0;
		}
		rfs.pass = pass_et.getText().toString();
		rfs.pass_again = pass_again_et.getText().toString();
		rfs.code = code_et.getText().toString();

		return rfs;
	}

	/**
	 * Always updates the backing fields, and updates widgets only when they exist; otherwise
	 * onCreateView applies the values later. Only a positive pwz is written into the field here.
	 */
	public void setSettings(RegisterFragmentSettings rfs) {
		name = rfs.name;
		if (name_et != null)
			name_et.setText(name);
		surname = rfs.surname;
		if (surname_et != null)
			surname_et.setText(surname);
		pwz = rfs.pwz;
		if (pwz_et != null && pwz > 0)
			pwz_et.setText(pwz + "");
		mail = rfs.mail;
		if (mail_et != null)
			mail_et.setText(mail);
		pass = rfs.pass;
		if (pass_et != null)
			pass_et.setText(pass);
		pass_again = rfs.pass_again;
		if (pass_again_et != null)
			pass_again_et.setText(pass_again);
		code = rfs.code;
		if (code_et != null)
			code_et.setText(code);
		isLoading = rfs.isRunning;
		isChecked = rfs.isChecked;

	}

	/**
	 * Carries the whole form state, including both password fields, as a Parcelable. The read
	 * order in the Parcel constructor must match writeToParcel field for field.
	 */
	public class RegisterFragmentSettings implements Parcelable {

		public String name = "", surname = "", mail = "", pass = "", pass_again = "",
				code = "";
		long pwz;
		public boolean isRunning = false, isChecked = false;

		public RegisterFragmentSettings() {
			pwz = 0;
			name = "";
			surname = "";
			mail = "";
			pass = "";
			pass_again = "";
			code = "";
			isRunning = false;
			isChecked = false;
		}

		public final Parcelable.Creator<RegisterFragmentSettings> CREATOR = new Parcelable.Creator<RegisterFragmentSettings>() {
			public RegisterFragmentSettings createFromParcel(Parcel in) {
				return new RegisterFragmentSettings(in);
			}

			public RegisterFragmentSettings[] newArray(int size) {
				return new RegisterFragmentSettings[size];
			}
		};

		public RegisterFragmentSettings(Parcel in) {
			this();
			name = in.readString();
			surname = in.readString();
			mail = in.readString();
			pass = in.readString();
			pass_again = in.readString();
			code = in.readString();
			pwz = in.readLong();
			// flags are written as 0 for true, 1 for false
			isRunning = in.readInt() == 0;
			isChecked = in.readInt() == 0;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(surname);
			dest.writeString(mail);
			dest.writeString(pass);
			dest.writeString(pass_again);
			dest.writeString(code);
			dest.writeLong(pwz);
			dest.writeInt(isRunning ? 0 : 1);
			dest.writeInt(isChecked ? 0 : 1);
		}
	}

	/**
	 * Ignored if the view hasn't been created yet, since code_et is still null and the code field
	 * isn't updated.
	 */
	public void insertCode(String scannedCode) {
		if (code_et != null)
			code_et.setText(scannedCode);

	}

}
