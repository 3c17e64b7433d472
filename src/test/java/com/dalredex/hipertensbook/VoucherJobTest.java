/*
 * Drives VoucherActivity after a login: a typed or scanned code is checked, the voucher's books
 * are listed, and confirming adds them to the held content. check types a code and presses the
 * main button, whose role changes with the screen state. message reads the status line that the
 * tests poll. The tests cover an accepted voucher, a voucher kept over recreation, each refusal
 * with its back button, and local code checks with cancel.
 */
package com.dalredex.hipertensbook;

import static com.dalredex.hipertensbook.LoginJobTest.text;
import static com.dalredex.hipertensbook.RegisterJobTest.field;
import static com.dalredex.hipertensbook.RegisterJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredex.hipertensbook.other.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VoucherJobTest extends AppTest {

	static VoucherActivity openVoucher() {
		logIn();
		return Robolectric.buildActivity(VoucherActivity.class).setup().get();
	}

	static String message(VoucherActivity a) {
		return ((TextView) a.findViewById(R.id.activity_voucher_viewpager_textview)).getText().toString();
	}

	static void check(VoucherActivity a, String code) {
		type(a, R.id.activity_voucher_viewpager_editext, code);
		a.findViewById(R.id.activity_voucher_viewpager_button).performClick();
	}

	@Test
	public void aVouchersBooksAreShownOpenedAndAdded() {
		VoucherActivity a = openVoucher();
		check(a, "PZ-0000-0001");
		waitFor(() -> text(R.string.activity_voucher_question_no).equals(message(a)));
		GridView grid = (GridView) a.findViewById(R.id.fragment_shelf_gridview);
		// The grid's first adapter item is the voucher's first book.
		assertEquals("Diabetologia dla kardiologa", ((com.dalredex.hipertensbook.model.Book) grid.getAdapter().getItem(0)).title);

		// A grid tap starts BookActivity for a result; building that activity from the same intent
		// shows the tapped book's title.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
		BookActivity book = Robolectric.buildActivity(BookActivity.class, opened).setup().get();
		assertEquals("Diabetologia dla kardiologa", BookJobTest.label(book, R.id.activity_book_title));
		ListView list = (ListView) a.findViewById(R.id.fragment_list_listview);
		// Tapping list row 1 starts an activity whose Content extra must be 897603.
		list.performItemClick(null, 1, 1);
		assertEquals(897603, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("Content", 0));

		// Confirming finishes the screen once the answer arrives; the held content then counts 7
		// books over all shelves.
		a.findViewById(R.id.activity_voucher_confirm).performClick();
		waitFor(a::isFinishing);
		assertEquals(7, LoginManager.getInstance().getContent().shelfs.stream().mapToInt(s -> s.books.size()).sum());
	}

	@Test
	public void aCheckedVoucherMadeAgainShowsItsBooksAndIsConfirmed() {
		logIn();
		ActivityController<VoucherActivity> screen = Robolectric.buildActivity(VoucherActivity.class).setup();
		// A code without dashes is accepted too.
		check(screen.get(), "PZ00000001");
		waitFor(() -> text(R.string.activity_voucher_question_no).equals(message(screen.get())));
		// After recreation the list still holds the voucher's 2 books. A fresh VoucherActivity can
		// confirm it directly, so the checked voucher is kept beyond the screen, and book 107 is
		// then held.
		screen.recreate();
		ListView list = (ListView) screen.get().findViewById(R.id.fragment_list_listview);
		assertEquals(2, list.getAdapter().getCount());
		VoucherActivity reopened = Robolectric.buildActivity(VoucherActivity.class).setup().get();
		reopened.findViewById(R.id.activity_voucher_confirm).performClick();
		waitFor(reopened::isFinishing);
		assertNotNull(LoginManager.getInstance().getContent().getBook("107"));
	}

	@Test
	public void eachRefusalShowsItsInfoScreenWithABackButton() {
		VoucherActivity a = openVoucher();
		// Codes and expected messages pair up by index, and lower-case codes are accepted. After
		// each refusal the button reads back and restores the enter-number prompt, so the loop can
		// try the next code on the same screen.
		String[] codes = { "pz00000002", "pz00000003", "vm00000004", "vm00000005", "vm00000006", "pz99999999" };
		int[] messages = { R.string.voucher_voucher_used, R.string.voucher_voucher_self_used, R.string.voucher_voucher_after_time,
				R.string.voucher_voucher_wait, R.string.voucher_voucher_owned, R.string.voucher_voucher_error };
		for (int i = 0; i < codes.length; i++) {
			check(a, codes[i]);
			String expected = text(messages[i]);
			waitFor(() -> expected.equals(message(a)));
			Button back = (Button) a.findViewById(R.id.activity_voucher_viewpager_button);
			assertEquals(text(R.string.back), back.getText().toString());
			back.performClick();
			assertEquals(text(R.string.activity_voucher_enter_number), message(a));
		}
	}

	@Test
	public void codesAreCheckedAndCancelReturnsToTheCode() {
		VoucherActivity a = openVoucher();
		// Codes of the wrong form are refused at once with code_err, with no waiting.
		check(a, "PZ-123");
		assertEquals(text(R.string.code_err), lastToast());
		check(a, "XX00000001");
		assertEquals(text(R.string.code_err), lastToast());

		// The link carries t twice, and the field gets PZ00000001, not a. A bare code as short as
		// PZ0001 draws scan_err.
		RegisterJobTest.scan(a, "http://x.example/?t=a&t=PZ00000001");
		assertEquals("PZ00000001", field(a, R.id.activity_voucher_viewpager_editext));
		RegisterJobTest.scan(a, "PZ0001");
		assertEquals(text(R.string.scan_err), lastToast());

		// The button now sends the scanned code. Once the confirmation layout shows, cancel clears
		// LoginManager's voucher and brings back the prompt and an enabled code field.
		a.findViewById(R.id.activity_voucher_viewpager_button).performClick();
		waitFor(() -> a.findViewById(R.id.activity_voucher_confirmation_layout).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.activity_voucher_cancel).performClick();
		assertNull(LoginManager.getInstance().getVoucher());
		assertEquals(text(R.string.activity_voucher_enter_number), message(a));
		assertTrue(a.findViewById(R.id.activity_voucher_viewpager_editext).isEnabled());
	}
}
