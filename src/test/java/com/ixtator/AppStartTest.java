/*
 * Robolectric tests of start-up: the login screen's empty-username check, the skip past login when
 * credentials are saved, the application's log file and crash handler, and the database helper.
 * Each test relies on AppTestBase to prepare the data folder and the local servers before the
 * application is created.
 */
package com.ixtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtator.models.CategoryModel;
import com.ixtator.utility.DbHelper;
import com.ixtator.utility.MyApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest extends AppTestBase {

	@Test
	public void emptyUserNameToastsAndStays() {
		// Submitting without typing anything must give only the username toast and start no
		// activity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("Please Enter Username", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedCredentialsGoStraightToMainActivity() {
		// Preferences are written before the activity is built, so LoginActivity finds them during
		// setup and forwards at once.
		loggedIn();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void startWritesLogHeaderAndCrashes() throws Exception {
		final List<Throwable> system = new ArrayList<Throwable>();
		// Installed before app() creates the application, so this recorder is the default handler
		// the application finds when it sets up its own.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> system.add(e));
		// With lazy loading, this call is what creates the application, which writes the log
		// header.
		app();
		List<String> lines = Files.readAllLines(Paths.get(MyApplication.getLogFilePath()), StandardCharsets.UTF_8);
		assertTrue(lines.get(0).startsWith("Log Created:"));
		// Sends a crash through whichever handler is now the default, the application's, which
		// must log it and then hand it on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("brochure list broke"));
		String log = new String(Files.readAllBytes(Paths.get(MyApplication.getLogFilePath())), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Crash Found ") && log.contains("brochure list broke"));
		// One recorded exception shows the crash reached the earlier handler exactly once.
		assertEquals("the system's handler still ends the app", 1, system.size());
	}

	@Test
	public void databaseComesFromTheAsset() {
		DbHelper db = ((MyApplication) app()).getDbhelper();
		// A new database has no brochures; after an insert, looking up the number returns the
		// stored yyyyMMdd_HHmmss text.
		assertEquals(new ArrayList<CategoryModel>(), db.getAllBrochure());
		db.insertSMSInfo("919845012345", "20261216_101500");
		assertEquals("20261216_101500", db.isNumberExist("919845012345"));
	}
}
