/*
 * Tests the fourth page's auto-send settings and the SMS sent after a missed call. Sent messages
 * are detected by growth of the outbox.txt file that the local server appends to. The database
 * keeps one last-send timestamp per number. The settings preferences days, switchStatus and
 * brochureIdsSetting decide whether a call gets a message.
 */
package com.ixtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.ixtator.adapter.CategoryAdapter;
import com.ixtator.utility.DbHelper;
import com.ixtator.utility.General;
import com.ixtator.utility.MyApplication;
import com.ixtator.utility.MyCallReceiver;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AutoSendTest extends AppTestBase {

	private static final String CALLER = "+91 98450 12345";

	/**
	 * Opens the main screen, moves the pager to the fourth page and waits until its brochure list
	 * shows all four rows from the server; returns that page's root view.
	 */
	private View nextCallPage() throws Exception {
		MainActivity main = mainScreen();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		shadowOf(main.getMainLooper()).idle();
		final ListView brochures = (ListView) page(main, 3).getView().findViewById(R.id.lv_brochure);
		waitFor(() -> brochures.getCount() == 4);
		return page(main, 3).getView();
	}

	@Test
	public void settingsTabKeepsBrochuresDaysSwitchAndClears() throws Exception {
		loggedIn();
		View page = nextCallPage();
		DbHelper db = ((MyApplication) app()).getDbhelper();
		assertEquals(4, db.getAllBrochure().size());
		ListView brochures = (ListView) page.findViewById(R.id.lv_brochure);
		// The first row is clicked on screen, and the fourth row is built through the adapter and
		// clicked even if it is off screen, giving saved ids "1,4" and the two matching names.
		brochures.getChildAt(0).performClick();
		brochures.getAdapter().getView(3, null, brochures).performClick();
		((EditText) page.findViewById(R.id.edt_days)).setText("7");
		((Switch) page.findViewById(R.id.switch1)).setChecked(true);
		// This bottom control saves the page; the assertions below check each saved preference.
		page.findViewById(R.id.rl_bottom).performClick();
		SharedPreferences settings = app().getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals("7", settings.getString("days", null));
		assertTrue(settings.getBoolean("switchStatus", false));
		assertEquals("1,4", settings.getString("brochureIdsSetting", null));
		assertEquals("Lathe Catalogue,Service Plans", settings.getString("brochureNamesSetting", null));

		// A no-op executor keeps the brochure-loading task from ever running, so this save happens
		// before the list exists and must keep the ids saved earlier.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		MainActivity loading = mainScreen();
		((ViewPager) loading.findViewById(R.id.pager)).setCurrentItem(3);
		shadowOf(loading.getMainLooper()).idle();
		page(loading, 3).getView().findViewById(R.id.rl_bottom).performClick();
		assertEquals("saving before the list loads keeps the brochures", "1,4", settings.getString("brochureIdsSetting", null));
		// Restores the normal serial executor so later pages load again.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);

		// With an invalid access key the page still reaches four rows, and the saved ids "1,4"
		// mark rows 0 and 3 in the adapter's shared static state.
		General.Access_Key = "not-a-key";
		nextCallPage();
		assertTrue(CategoryAdapter.selectedState[0] && CategoryAdapter.selectedState[3]);

		// With no active network the page still lists four brochures and restores the days, the
		// switch and exactly rows 0 and 3 from preferences.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View offline = nextCallPage();
		assertEquals("7", ((EditText) offline.findViewById(R.id.edt_days)).getText().toString());
		assertTrue(((Switch) offline.findViewById(R.id.switch1)).isChecked());
		assertTrue(CategoryAdapter.selectedState[0] && !CategoryAdapter.selectedState[1]
				&& !CategoryAdapter.selectedState[2] && CategoryAdapter.selectedState[3]);

		db.insertSMSInfo("919845012345", "20261201_100000");
		// The clear button removes the stored send records; an unknown number reads back as "".
		offline.findViewById(R.id.btn_clear).performClick();
		assertEquals("", db.isNumberExist("919845012345"));
	}

	/** A missed call: the PHONE_STATE broadcast starts the listener, then the call rings and ends. */
	private void missedCall() throws Exception {
		// The broadcast makes the receiver register its phone-state listener before the simulated
		// ring and hang-up.
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// Thirty rounds of 100 ms give the follow-up work, which runs on real threads, about three
		// seconds to finish.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	@Test
	public void callerGetsBrochuresOncePerDays() throws Exception {
		// Clears the receiver's static listener by reflection so this test's first broadcast
		// registers a new one.
		java.lang.reflect.Field listener = MyCallReceiver.class.getDeclaredField("phoneStateListener");
		listener.setAccessible(true);
		listener.set(null, null);
		loggedIn();
		SharedPreferences settings = app().getSharedPreferences("settings", Context.MODE_PRIVATE);
		settings.edit().putString("days", "15").putBoolean("switchStatus", true)
				.putString("brochureIdsSetting", "1,4").commit();
		DbHelper db = ((MyApplication) app()).getDbhelper();

		SharedPreferences login = app().getSharedPreferences("Login", Context.MODE_PRIVATE);
		// With a wrong key no brochure links come back, so neither a message nor a send record may
		// appear.
		login.edit().putString("AccessKey", "not-a-key").commit();
		// The outbox length before the call is the baseline; a longer file means a new message was
		// appended.
		int unsent = stubsFile("outbox.txt").length();
		missedCall();
		assertEquals("no links, no message", unsent, stubsFile("outbox.txt").length());
		assertEquals("", db.isNumberExist("919845012345"));
		login.edit().putString("AccessKey", "acme-key-91").commit();

		final int first = stubsFile("outbox.txt").length();
		missedCall();
		waitFor(() -> stubsFile("outbox.txt").length() > first);
		String sms = stubsFile("outbox.txt").substring(first);
		// The caller "+91 98450 12345" must appear as "919845012345", with the saved greeting and
		// each chosen brochure name followed by its link on the next line.
		assertTrue(sms, sms.contains("To: 919845012345") && sms.contains("Our brochures:")
				&& sms.contains("Lathe Catalogue\nhttp://localhost/centraladmin/b/") && sms.contains("Service Plans\nhttp://"));
		final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The send record is written after the message, so this waits until it starts with today's
		// yyyyMMdd.
		waitFor(() -> db.isNumberExist("919845012345").startsWith(today));

		int before = stubsFile("outbox.txt").length();
		// A second call inside the 15-day window must not add to the outbox.
		missedCall();
		assertEquals(before, stubsFile("outbox.txt").length());

		// 16 days ago is past the 15-day limit, so the next call must send again and refresh the
		// record to today.
		String longAgo = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() - 16 * 86400000L));
		db.updateSMSInfo("919845012345", longAgo);
		final int third = before;
		missedCall();
		waitFor(() -> stubsFile("outbox.txt").length() > third && db.isNumberExist("919845012345").startsWith(today));

		// With the switch off, no message goes out even though the record would allow one.
		settings.edit().putBoolean("switchStatus", false).commit();
		before = stubsFile("outbox.txt").length();
		missedCall();
		assertEquals(before, stubsFile("outbox.txt").length());
	}
}
