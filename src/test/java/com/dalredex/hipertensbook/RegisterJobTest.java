/*
 * Drives the registration form of LoginActivity through its fields, the code scanner and the
 * register button, then checks the outcomes. Static helpers type into and read EditTexts and fill
 * the whole form. They also play the scanner by clicking the scan button and answering the started
 * activity with a result Intent that holds the code. VoucherJobTest reuses type, field and scan.
 * The tests cover a successful registration, server refusals, the order of field validation, and
 * scans without a usable code.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import eu.branebex.zxscan.ZXScanHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class RegisterJobTest extends AppTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Fills the form, with the code scanned as a link, and sends it. */
	static void register(LoginActivity a, String pwz) {
		type(a, R.id.fragment_register_name, "Zofia");
		type(a, R.id.fragment_register_surname, "Łęcka");
		type(a, R.id.fragment_register_mail, "zofia@example.com");
		type(a, R.id.fragment_register_pwz, pwz);
		type(a, R.id.fragment_register_pass, "tajne123");
		type(a, R.id.fragment_register_pass_again, "tajne123");
		// The code arrives as a link; the first test then finds only its t parameter in the code
		// field.
		scan(a, "https://www.m.publisher.example/v.phtml?t=PZ00000007");
		// Accepting the terms is a click on an image; the validation test shows that its error is
		// reported last, after every field.
		a.findViewById(R.id.fragment_register_accept_me_check_image).performClick();
		a.findViewById(R.id.fragment_register_register_btn).performClick();
	}

	static void scan(Activity a, String code) {
		Intent result = new Intent().putExtra(ZXScanHelper.EXTRA_CODE, code);
		// The button is picked by screen, the register fragment inside LoginActivity or the
		// voucher screen. The click must start an activity, whose result is then delivered as if
		// the scanner had returned.
		a.findViewById(a instanceof LoginActivity ? R.id.fragment_register_scan_btn : R.id.activity_voucher_scan_btn).performClick();
		org.robolectric.Shadows.shadowOf(a).receiveResult(
				org.robolectric.Shadows.shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	@Test
	public void registrationLogsTheNewAccountInAndOpensMain() {
		LoginActivity a = LoginJobTest.choose(R.id.fragment_choose_register_btn);
		register(a, "1111111");
		// Compared in lower case, so the test holds whether or not the screen changes the case of
		// the scanned code.
		assertEquals("pz00000007", field(a, R.id.fragment_register_code).toLowerCase());
		assertEquals(MainActivity.class.getName(), startedScreen());
		assertEquals("1111111", StoringManager.getLastLogin(a));
		assertEquals(LoginManager.SHA1withSalt("tajne123"), StoringManager.getVerification(a));
		assertEquals(2, LoginManager.getInstance().getContent().shelfs.size());
	}

	@Test
	public void anExistingAccountOrAMismatchedHashIsRefused() {
		LoginActivity a = LoginJobTest.choose(R.id.fragment_choose_register_btn);
		// LOGIN names an account that already exists, so the server refuses it and
		// err_e_registration is shown.
		register(a, LOGIN);
		waitFor(() -> text(R.string.err_e_registration).equals(lastToast()));

		// This request is sent straight through XMLDownloaderTask, bypassing the form. The a field
		// holds the salted hash of a password other than p, and the answer must be err_register.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String field : new String[] { "n", "s", "e", "u", "p", "t" })
			pairs.add(new BasicNameValuePair(field, field.equals("u") ? "3333333" : "pz00000001"));
		pairs.add(new BasicNameValuePair("a", LoginManager.SHA1withSalt("inne")));
		new XMLDownloaderTask(a, XMLDownloaderTask.ANS_TYPE_REGISTER).run(pairs);
		waitFor(() -> text(R.string.err_register).equals(lastToast()));
	}

	@Test
	public void theFieldsAreCheckedInTheirOrder() {
		LoginActivity a = LoginJobTest.choose(R.id.fragment_choose_register_btn);
		// Each row pairs the error expected on the next click with the field to fill afterwards.
		// values[i] goes into that field, so each click fails one step further along.
		int[][] steps = {
				{ R.string.name_err, R.id.fragment_register_name }, { R.string.surname_err, R.id.fragment_register_surname },
				{ R.string.mail_err, R.id.fragment_register_mail }, { R.string.pwz_err, R.id.fragment_register_pwz },
				{ R.string.pass_err, R.id.fragment_register_pass }, { R.string.pass_again_err, R.id.fragment_register_pass_again },
				{ R.string.pass_again_diff_err, R.id.fragment_register_pass_again }, { R.string.code_err, R.id.fragment_register_code },
				{ R.string.code_err, R.id.fragment_register_code }, { R.string.code_err, R.id.fragment_register_code },
				{ R.string.check_err, 0 } };
		// Trace of the code steps: an empty code gives code_err, pz0000 and xx00000001 are still
		// refused, and PZ-0000-0007 passes, so dashes are allowed.
		String[] values = { "Jan", "Nowak", "jan@example.com", "2222222", "tajne123", "tajne12", "tajne123", "pz0000", "xx00000001", "PZ-0000-0007", "" };
		// The password starts as tajne and still draws pass_err. The repeat field later gets
		// tajne12, which draws pass_again_diff_err until tajne123 matches.
		type(a, R.id.fragment_register_pass, "tajne");
		for (int i = 0; i < steps.length; i++) {
			a.findViewById(R.id.fragment_register_register_btn).performClick();
			assertEquals(text(steps[i][0]), lastToast());
			if (steps[i][1] != 0)
				type(a, steps[i][1], values[i]);
		}
		// The terms image is clicked only after every field passes; the next click must then start
		// an activity.
		a.findViewById(R.id.fragment_register_accept_me_check_image).performClick();
		a.findViewById(R.id.fragment_register_register_btn).performClick();
		waitFor(() -> nextStarted() != null);
	}

	@Test
	public void aScanWithoutACodeIsRefused() {
		LoginActivity a = LoginJobTest.choose(R.id.fragment_choose_register_btn);
		// A link whose t parameter is empty draws scan_err and leaves the code field empty; a bare
		// code without a link is taken as it is.
		scan(a, "https://www.m.publisher.example/v.phtml?t=");
		assertEquals(text(R.string.scan_err), lastToast());
		assertEquals("", field(a, R.id.fragment_register_code));
		scan(a, "VM00000006");
		assertEquals("VM00000006", field(a, R.id.fragment_register_code));
	}
}
