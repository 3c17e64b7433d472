package com.dalredex.hipertensbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.other.FileManager;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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

	/** Stores a login as a past session of the app would have. */
	static void storeLogin() {
		StoringManager.setLastLogin(RuntimeEnvironment.getApplication(), LOGIN);
		StoringManager.setVerification(RuntimeEnvironment.getApplication(), LoginManager.SHA1withSalt(PASSWORD));
	}

	/** Runs the main looper, while tasks work on their threads, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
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
