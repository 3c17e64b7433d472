/*
 * Covers the way into the app through LoginActivity. It tests a stored login opening main, a
 * stored login the server refuses, and the saved content used when the server gives no answer. It
 * also logs in from the choose screen with good, empty and wrong passwords. text reads a string
 * resource, and choose and typeLogin drive the choose and login fragments for other tests as well.
 */
package com.dalredex.hipertensbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dalredex.hipertensbook.fragments.ChooseFragment;
import com.dalredex.hipertensbook.fragments.LoginFragment;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.other.LoginManager;
import com.dalredex.hipertensbook.other.StoringManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.publisher.PublisherServer;

public class LoginJobTest extends AppTest {

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void storedLoginOpensMainWithTheAccountsBooks() {
		storeLogin();
		Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> LoginManager.getInstance().isLogged());
		assertEquals(MainActivity.class.getName(), startedScreen());
		// The account's shelves hold five books in all, the five titles the shelf test lists.
		assertEquals(5, LoginManager.getInstance().getContent().shelfs.stream().mapToInt(s -> s.books.size()).sum());
	}

	@Test
	public void refusedStoredLoginShowsTheErrorAndReturnsToChoose() {
		StoringManager.setLastLogin(RuntimeEnvironment.getApplication(), LOGIN);
		// A verification made from another password is refused by the server, so the screen falls
		// back to the choose fragment with the login error.
		StoringManager.setVerification(RuntimeEnvironment.getApplication(), LoginManager.SHA1withSalt("zle-haslo"));
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> StartJobTest.shown(a) instanceof ChooseFragment);
		assertEquals(text(R.string.err_logpass), lastToast());
	}

	@Test
	public void noAnswerOpensMainFromTheSavedContent() {
		logIn();
		// The server is stopped and the held content is emptied without a context, so the title
		// can only come from the content that logIn saved on the device.
		PublisherServer.stop();
		LoginManager.getInstance().setContent(new Content(), null);
		Robolectric.setupActivity(LoginActivity.class);
		assertEquals(MainActivity.class.getName(), startedScreen());
		assertEquals("Echokardiografia", LoginManager.getInstance().getContent().getBook("105").title);
	}

	static LoginActivity choose(int button) {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> StartJobTest.shown(a) instanceof ChooseFragment);
		a.findViewById(button).performClick();
		// The fragment swap follows the click on the main looper, so the test waits for it.
		waitFor(() -> !(StartJobTest.shown(a) instanceof ChooseFragment));
		return a;
	}

	static void typeLogin(LoginActivity a, String login, String password) {
		((EditText) a.findViewById(R.id.fragment_login_login)).setText(login);
		((EditText) a.findViewById(R.id.fragment_login_password)).setText(password);
		a.findViewById(R.id.fragment_login_login_btn).performClick();
	}

	@Test
	public void loginStoresTheCredentialsAndOpensMain() {
		LoginActivity a = choose(R.id.fragment_choose_login_btn);
		typeLogin(a, LOGIN, PASSWORD);
		assertEquals(MainActivity.class.getName(), startedScreen());
		assertEquals(LoginManager.SHA1withSalt(PASSWORD), StoringManager.getVerification(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginRefusalsShowTheirMessages() {
		LoginActivity a = choose(R.id.fragment_choose_login_btn);
		// An empty password is turned down before any request, so the toast is there at once.
		typeLogin(a, LOGIN, "");
		assertEquals(text(R.string.err_logpass), lastToast());

		typeLogin(a, LOGIN, "zle-haslo");
		// The login button shows again when the answer is back, which marks the end of the
		// request.
		waitFor(() -> a.findViewById(R.id.fragment_login_login_btn).getVisibility() == android.view.View.VISIBLE);
		assertEquals(text(R.string.err_logpass), lastToast());
		// A refused login clears the stored verification.
		assertEquals("", StoringManager.getVerification(a));

		Content old = new Content();
		// The old-app status is handed straight to the fragment's listener, with no server round
		// trip, to see its message.
		old.status = Content.STATUS_OLD_APP;
		((LoginFragment) StartJobTest.shown(a)).onDownloaded(old, 897605);
		assertEquals(text(R.string.err_oldapp), lastToast());
	}
}
