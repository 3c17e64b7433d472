/*
 * Tests MainActivity after a login. It covers the shelf grid and the list with books sorted by
 * title and their status icons, refresh with the loading indicator, and the menu screens. It also
 * covers the exit on a double back press, logout, and answers that end the session. openMain logs
 * in and builds the activity, and iconOf reads which drawable resource an icon shows.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalredex.hipertensbook.interfaces.LoadingInterface;
import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.network.ImageDownloader;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainJobTest extends AppTest {

	static MainActivity openMain() {
		logIn();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Gives 0 for a hidden or empty icon, so a test can wait until an icon task has set it.
	 */
	static int iconOf(View cell, int id) {
		ImageView icon = (ImageView) cell.findViewById(id);
		if (icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null)
			return 0;
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shelfAndListShowTheBooksByTitleWithTheirIcons() {
		MainActivity a = openMain();
		GridView grid = (GridView) a.findViewById(R.id.fragment_shelf_gridview);
		// The grid has one cell more than the five books, and the sixth gives no book.
		assertEquals(6, grid.getAdapter().getCount());
		String[] titles = { "Echokardiografia", "Farmakoterapia nadciśnienia", "Kardiologia kliniczna",
				"Nadciśnienie tętnicze w praktyce", "Zeszyty Kardiologiczne 1/2013" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((Book) grid.getAdapter().getItem(i)).title);
		assertNull(grid.getAdapter().getItem(5));
		// Icon tasks run off the UI thread, so the test waits for cells 0 and 2 before reading any
		// icon.
		waitFor(() -> iconOf(grid.getChildAt(0), R.id.book_item_status_icon) != 0 && iconOf(grid.getChildAt(2), R.id.book_item_status_icon) != 0);
		// In title order the first book is being prepared, the second is archival and the third
		// ready; only the fourth carries the new mark.
		assertEquals(R.drawable.ic_preparing, iconOf(grid.getChildAt(0), R.id.book_item_status_icon));
		assertEquals(R.drawable.ic_archival, iconOf(grid.getChildAt(1), R.id.book_item_status_icon));
		assertEquals(R.drawable.ic_ready, iconOf(grid.getChildAt(2), R.id.book_item_status_icon));
		assertEquals(0, iconOf(grid.getChildAt(2), R.id.book_item_new_icon));
		assertEquals(R.drawable.ic_new, iconOf(grid.getChildAt(3), R.id.book_item_new_icon));

		// The menu item turns the pager to the list page; idling the main looper lets the list
		// bind its adapter before it is read.
		shadowOf(a).clickMenuItem(R.id.action_slide_pagerview);
		assertEquals(1, ((ViewPager) a.findViewById(R.id.activity_main_viewpager)).getCurrentItem());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.fragment_list_listview);
		// Unlike the grid, the list has no extra item beyond the five books.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(titles[4], ((Book) list.getAdapter().getItem(4)).title);
	}

	@Test
	public void refreshReloadsTheContentWithTheLoadingIndicator() {
		MainActivity a = openMain();
		Content stale = new Content();
		stale.status = Content.STATUS_OK;
		// An empty content with status OK keeps the session logged in, so the grid's first title
		// can only come back through the refresh.
		LoginManager.getInstance().setContent(stale, null);
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		// The value is START_LOADING right after the click, before the task returns, and becomes
		// STOP_LOADING when it ends.
		assertEquals(LoadingInterface.START_LOADING, LoginManager.getInstance().getLoadingValue());
		waitFor(() -> LoginManager.getInstance().getLoadingValue() == LoadingInterface.STOP_LOADING);
		assertEquals("Echokardiografia", ((Book) ((GridView) a.findViewById(R.id.fragment_shelf_gridview)).getAdapter().getItem(0)).title);
	}

	@Test
	public void menuOpensHelpAboutAndVoucher() {
		MainActivity a = openMain();
		int[] items = { R.id.action_help, R.id.action_about, R.id.action_voucher };
		Class<?>[] screens = { HelpActivity.class, AboutActivity.class, VoucherActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			// Each screen is started for a result, which is how these screens hand LOG_OUT_FLAG
			// back to main.
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}

	@Test
	public void twoBackPressesWithinTwoSecondsExit() {
		MainActivity a = openMain();
		// The first press only shows the exit toast; the second comes with no time passing, well
		// within two seconds, and finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(text(R.string.exit_toast), lastToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void logoutClearsTheSessionAndReturnsToLogin() {
		MainActivity a = openMain();
		String cover = LoginManager.getInstance().getContent().getBook("101").cover;
		// Waits until the cover bitmap is cached, so the logout can be seen to drop it.
		waitFor(() -> ImageDownloader.getInstance().getStoredBitmap(cover) != null);
		shadowOf(a).clickMenuItem(R.id.action_logout);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertEquals("", StoringManager.getVerification(a));
		assertFalse(LoginManager.getInstance().isLogged());
		// Logout clears the stored verification, the held content, the saved shelves and the
		// cached images.
		assertEquals(0, StoringManager.getInstance(a).loadSavedContent().shelfs.size());
		assertNull(ImageDownloader.getInstance().getStoredBitmap(cover));
	}

	@Test
	public void aRejectedSessionLogsOut() {
		MainActivity a = openMain();
		// A changed stored verification makes the server refuse the refresh, which ends in the
		// login error and LoginActivity.
		StoringManager.setVerification(a, "stara-weryfikacja");
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		waitFor(a::isFinishing);
		assertEquals(text(R.string.err_logpass), lastToast());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The first part logged out, so a fresh login is needed.
		MainActivity b = openMain();
		Content old = new Content();
		old.status = Content.STATUS_OLD_APP;
		// The old-app status finishes main with its own message.
		b.onDownloaded(old, 897601);
		assertEquals(text(R.string.err_oldapp), lastToast());
		assertTrue(b.isFinishing());
	}
}
