/*
 * Checks the fragment navigation of LoginActivity: the welcome fragment gives way to the chooser
 * after three seconds or on a tap, and the chooser's buttons open login and register. shown reads
 * whatever fragment sits in the login container. Each check therefore runs after idling the main
 * looper, so pending fragment transactions have run.
 */
package com.dalredex.hipertensbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalredex.hipertensbook.fragments.ChooseFragment;
import com.dalredex.hipertensbook.fragments.LoginFragment;
import com.dalredex.hipertensbook.fragments.RegisterFragment;
import com.dalredex.hipertensbook.fragments.WelcomeFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartJobTest extends AppTest {

	static Fragment shown(LoginActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
	}

	@Test
	public void welcomeLeadsToChooseWhoseButtonsOpenLoginAndRegister() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		assertTrue(shown(a) instanceof WelcomeFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown(a) instanceof ChooseFragment);

		a.findViewById(R.id.fragment_choose_login_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof LoginFragment);
		// Back from the login fragment returns to the chooser, whose register button is clicked
		// next.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.fragment_choose_register_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof RegisterFragment);
	}

	@Test
	public void aTapLeadsToChooseWhichStaysWhenRecreated() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.get().findViewById(R.id.fragment_welcome_rl).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(c.get()) instanceof ChooseFragment);
		// After recreation the chooser is still shown; the welcome screen does not start over.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(c.get()) instanceof ChooseFragment);
	}
}
