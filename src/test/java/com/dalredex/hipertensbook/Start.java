/*
 * Runs LoginActivity under Robolectric and prints what it shows, before and after three seconds of
 * main-looper time. printTexts walks the view tree depth first and prints each non-empty TextView
 * text with its class name. Each heading names the fragment in the login container at that point.
 */
package com.dalredex.hipertensbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start on this machine (README): opens the launcher activity under Robolectric, with
 * the server stand-in, and prints what each screen shows.
 */
public class Start extends AppTest {

	static void print(String screen, View v) {
		System.out.println("== " + screen);
		printTexts(v);
	}

	static void printTexts(View v) {
		// Returning here skips an invisible view together with its whole subtree, since its
		// children are never visited.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	@Test
	public void start() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		print("LoginActivity: " + StartJobTest.shown(a).getClass().getSimpleName(), a.getWindow().getDecorView());
		// Three seconds of looper time let the welcome screen move on; StartJobTest expects
		// ChooseFragment afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		print("LoginActivity after 3 s: " + StartJobTest.shown(a).getClass().getSimpleName(), a.getWindow().getDecorView());
	}
}
