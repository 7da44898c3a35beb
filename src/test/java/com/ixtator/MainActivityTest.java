/*
 * Tests MainActivity's four pages. The action-bar tabs and the pager must follow each other in
 * both directions, with the selected tab's icon swapped in. The settings page saves edits locally,
 * shows them again on a new screen, and overwrites them by syncing from the server. A changed
 * password makes the sync fail with a toast.
 */
package com.ixtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtator.fragments.ReportsFragment;
import com.ixtator.fragments.SendFragment;
import com.ixtator.fragments.SettingsFragment;
import com.ixtator.utility.MultiSelectionSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest extends AppTestBase {

	/**
	 * The drawable resource the tab's icon was created from, as recorded by Robolectric.
	 */
	private static int icon(ActionBar.Tab tab) {
		return shadowOf(tab.getIcon()).getCreatedFromResId();
	}

	@Test
	public void tabsSwitchPagesAndIcons() throws Exception {
		loggedIn();
		MainActivity main = mainScreen();
		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(4, bar.getTabCount());
		// At start the first tab is selected and carries its selected icon.
		assertEquals(R.drawable.selected_send_icon, icon(bar.getTabAt(0)));

		final View send = page(main, 0).getView();
		// The send page loads four brochures; the groups spinner's only row is its summary, so
		// "Dealers" means that group alone is checked.
		waitFor(() -> ((ListView) send.findViewById(R.id.lv_brochure)).getCount() == 4);
		MultiSelectionSpinner groups = (MultiSelectionSpinner) send.findViewById(R.id.sp_grp);
		assertEquals("Dealers", groups.getSelectedItem());

		// Choosing a tab must move the pager and swap icons: the chosen tab gets its selected icon
		// and the first tab returns to its plain one.
		bar.selectTab(bar.getTabAt(2));
		shadowOf(main.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(page(main, 2) instanceof ReportsFragment);
		assertEquals(R.drawable.selected_report_icon, icon(bar.getTabAt(2)));
		assertEquals(R.drawable.send_icon, icon(bar.getTabAt(0)));

		// Moving the pager must select the matching tab; pages 0 to 2 are looked up by the tags
		// FragmentPagerAdapter gives each position.
		pager.setCurrentItem(1);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertTrue(page(main, 1) instanceof SettingsFragment);
		assertTrue(page(main, 0) instanceof SendFragment);
	}

	@Test
	public void settingTabSavesAndSyncs() throws Exception {
		loggedIn();
		View setting = page(mainScreen(), 1).getView();
		((EditText) setting.findViewById(R.id.edt_hi)).setText("Namaste");
		((EditText) setting.findViewById(R.id.edt_desc1)).setText("See our range:");
		// The bottom control saves the edited texts into the settings preferences.
		setting.findViewById(R.id.rl_bottom).performClick();
		final SharedPreferences settings = app().getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals("Namaste", settings.getString("strHi", null));
		assertEquals("See our range:", settings.getString("strDesc1", null));

		// A new main screen must read the saved texts back into the fields.
		final View again = page(mainScreen(), 1).getView();
		assertEquals("Namaste", ((EditText) again.findViewById(R.id.edt_hi)).getText().toString());
		assertEquals("See our range:", ((EditText) again.findViewById(R.id.edt_desc1)).getText().toString());

		// Sync runs on another thread and replaces the local edits with the server's values, both
		// in the preferences and in the fields.
		again.findViewById(R.id.btn_sync).performClick();
		waitFor(() -> "Dear".equals(settings.getString("strHi", null)));
		assertEquals("Thank you for your time today. Here are the brochures we spoke about:",
				settings.getString("strDesc1", null));
		assertEquals("Regards, Acme Tools & Dies", settings.getString("strDesc2", null));
		assertEquals("9845000001", settings.getString("strPhone", null));
		assertEquals("ACMEIN", settings.getString("strSmsId", null));
		assertEquals("Dear", ((EditText) again.findViewById(R.id.edt_hi)).getText().toString());
		assertEquals("Regards, Acme Tools & Dies", ((EditText) again.findViewById(R.id.edt_desc2)).getText().toString());

		// With a password the server rejects, the sync must end with the invalid-credential toast.
		app().getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("Password", "changed").commit();
		again.findViewById(R.id.btn_sync).performClick();
		waitFor(() -> "Invalid Credential".equals(ShadowToast.getTextOfLatestToast()));
	}
}
