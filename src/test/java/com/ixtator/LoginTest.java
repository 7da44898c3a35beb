/*
 * Tests the login screen against the local server. Correct credentials must save the login
 * preferences and the settings the server returns, then open MainActivity. A wrong password must
 * show a toast, keep the screen open and save nothing.
 */
package com.ixtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LoginTest extends AppTestBase {

	/**
	 * Fills user, password, the local server address and company id 91, taps submit, and returns
	 * without waiting for the network reply.
	 */
	private LoginActivity submit(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_mail)).setText(user);
		((EditText) login.findViewById(R.id.edt_pwd)).setText(password);
		((EditText) login.findViewById(R.id.edt_url)).setText(URL);
		((EditText) login.findViewById(R.id.edt_comp_id)).setText("91");
		login.findViewById(R.id.btn_submit).performClick();
		return login;
	}

	@Test
	public void rightCredentialsFillPrefsAndOpenMainActivity() throws Exception {
		final LoginActivity login = submit("ravi", "ravi123");
		// The login request finishes on another thread, so this polls with peek, which leaves the
		// intent in place for the check below.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences saved = app().getSharedPreferences("Login", Context.MODE_PRIVATE);
		// The saved login values are the ones typed, plus the access key the server returned.
		assertEquals("ravi", saved.getString("Username", null));
		assertEquals("ravi123", saved.getString("Password", null));
		assertEquals(URL, saved.getString("Url", null));
		assertEquals("acme-key-91", saved.getString("AccessKey", null));
		assertEquals("91", saved.getString("Comp_id", null));
		SharedPreferences settings = app().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The expected settings are those the server holds for this user, replacing nothing typed
		// on the screen.
		assertEquals("ACMEIN", settings.getString("strSmsId", null));
		assertEquals("ravi", settings.getString("strEmail", null));
		assertEquals("9845000002", settings.getString("strPhone", null));
		assertEquals("Hello", settings.getString("strHi", null));
		assertEquals("As promised, our brochures:", settings.getString("strDesc1", null));
		assertEquals("Call Ravi for a quote", settings.getString("strDesc2", null));
	}

	@Test
	public void wrongPasswordOpensNothing() throws Exception {
		LoginActivity login = submit("ravi", "asha123");
		// The latest dialog closing marks the end of the login request.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Invalid Credential", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// A failed login must leave no saved username.
		assertNull(app().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Username", null));
	}
}
