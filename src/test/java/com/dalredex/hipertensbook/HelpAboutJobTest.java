/*
 * Checks the help and about screens. Each shows its text, its mail button starts a send intent to
 * the address in activity_about_mail, and a touch outside the window closes it. A rejected session
 * seen by either screen finishes it with MainActivity.LOG_OUT_FLAG, which main then turns into a
 * logout.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dalredex.hipertensbook.model.Content;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpAboutJobTest extends AppTest {

	static void readAndClose(Activity a, int textView, String text, int mail) {
		assertEquals(text, ((TextView) a.findViewById(textView)).getText().toString());
		a.findViewById(mail).performClick();
		Intent send = nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { text(R.string.activity_about_mail) }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A down touch at -50,-50 lies outside the activity's window, and the screen takes it as a
		// close.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void helpAndAboutShowTheirTextsSendMailAndCloseOnAnOutsideTouch() {
		readAndClose(Robolectric.setupActivity(HelpActivity.class), R.id.activity_help_1_ready,
				"Gotowa – książkę można pobrać.", R.id.activity_help_mail);
		// On the about screen the text view is also the mail button, so both ids are the same.
		readAndClose(Robolectric.setupActivity(AboutActivity.class), R.id.activity_about_mail,
				"Kontakt: kontakt@publisher.example", R.id.activity_about_mail);
	}

	@Test
	public void aRejectedSessionSeenThereLogsOutFromMain() {
		MainActivity main = MainJobTest.openMain();
		Content refused = new Content();
		refused.status = "e_login";
		// Both screens must hand LOG_OUT_FLAG back as their result rather than log out themselves.
		for (Class<? extends Activity> c : java.util.Arrays.asList(HelpActivity.class, AboutActivity.class)) {
			Activity a = Robolectric.setupActivity(c);
			((com.dalredex.hipertensbook.interfaces.OnDownloadedInterface) a).onDownloaded(refused, 897601);
			assertTrue(a.isFinishing());
			assertEquals(MainActivity.LOG_OUT_FLAG, shadowOf(a).getResultCode());
		}
		// Main gets the code as on the screen's return, then shows the login error and starts
		// LoginActivity.
		main.onActivityResult(0, MainActivity.LOG_OUT_FLAG, null);
		assertEquals(text(R.string.err_logpass), lastToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
