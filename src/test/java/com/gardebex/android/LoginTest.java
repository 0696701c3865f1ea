package com.gardebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 2, logging in from Gardebex through SplashPage and LoginPage. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Reads the same preferences the app writes, so the assertions see what LoginPage stored.
	 */
	private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		Host.startServer();
	}

	/**
	 * Each step builds the next activity from the intent the previous one started, so extras pass
	 * along as they would in the app.
	 */
	private LoginPage openLogin() {
		Gardebex gardebex = Robolectric.buildActivity(Gardebex.class).setup().get();
		Intent splash = shadowOf(gardebex).getNextStartedActivity();
		SplashPage page = Robolectric.buildActivity(SplashPage.class, splash).setup().get();
		page.findViewById(R.id.login_button).performClick();
		return Robolectric.buildActivity(LoginPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	private static void submit(LoginPage login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void emptyOrMalformedFieldsShowErrorsAndSendNothing() {
		LoginPage login = openLogin();
		// A lone space in the email field is expected to count as empty, just like the blank
		// password.
		submit(login, " ", "");
		EditText email = (EditText) login.findViewById(R.id.email);
		EditText password = (EditText) login.findViewById(R.id.password);
		assertEquals(login.getString(R.string.validate_empty, "Email"), email.getError().toString());
		assertEquals(login.getString(R.string.validate_empty, "Password"), password.getError().toString());

		submit(login, "someone@example", "secret");
		assertEquals(login.getString(R.string.validate_email), email.getError().toString());
		// No stored email and no dialog at all show that no request was sent.
		assertEquals("", prefs.getEmail());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newEmailRegistersAndOpensTabsWrongPasswordShowsServerMessage() throws Exception {
		String email = Host.newEmail("login");
		LoginPage login = openLogin();
		submit(login, email, "secret");
		// The login answer arrives asynchronously, so the test polls until a user id is stored.
		Host.await(() -> prefs.getUserId().length() > 0);
		assertEquals(email, prefs.getEmail());
		assertEquals("secret", prefs.getValue("password"));
		// Host.register logs in as the same email and returns the server's id, which must equal
		// the stored one.
		assertEquals(Host.register(email), prefs.getUserId());
		assertEquals(Gardebex.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// Clearing the stored id makes the launcher show the splash page again, so openLogin can
		// reach the form.
		prefs.setUserId("");
		prefs.save();
		LoginPage again = openLogin();
		submit(again, email, "wrong");
		assertEquals("Wrong password for " + email, Host.awaitMessage());
		assertEquals("", prefs.getUserId());
	}
}
