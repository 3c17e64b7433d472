package com.dalredex.hipertensbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.network.XMLDownloaderTask;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.publisher.PublisherServer;

/**
 * Each test starts as a fresh install on a phone with a mounted card, against the server
 * stand-in with its data as shipped.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	static final String LOGIN = "1234567";
	static final String PASSWORD = "haslo123";

	@Before
	public void freshInstall() throws Exception {
		PublisherServer.start(443);
		for (Class<?> c : new Class<?>[] { LoginManager.class, FileManager.class, StoringManager.class, ImageDownloader.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** Lets the tasks still running end, so that none reaches into the next test. */
	@After
	public void tasksEnded() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Stores a login as a past session of the app would have. */
	static void storeLogin() {
		StoringManager.setLastLogin(RuntimeEnvironment.getApplication(), LOGIN);
		StoringManager.setVerification(RuntimeEnvironment.getApplication(), LoginManager.SHA1withSalt(PASSWORD));
	}

	/** Logs in as LoginFragment does and waits for the account's content. */
	static void logIn() {
		storeLogin();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("u", LOGIN));
		pairs.add(new BasicNameValuePair("v", LoginManager.SHA1withSalt(PASSWORD)));
		new XMLDownloaderTask(RuntimeEnvironment.getApplication(), XMLDownloaderTask.ANS_TYPE_CONTENT_FIRST).run(pairs);
		waitFor(() -> LoginManager.getInstance().isLogged());
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start a screen, and gives that screen's class name. */
	static String startedScreen() {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted()) != null);
		return started[0].getComponent().getClassName();
	}

	/** Runs the main looper, while tasks work on their threads, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String lastToast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}
}
