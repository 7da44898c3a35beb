/*
 * Builds the login activity from the launch intent and, when four login values are given, fills
 * and submits the form. If that starts an activity, MainActivity is built from its intent and each
 * action bar tab is selected, given time to load and saved. save idles the looper, draws the
 * window's decor view into a bitmap of its size and writes it under target/screens.
 */
package com.ixtator;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The app's start for a person trying it here: launches it as the launcher would, under
 * Robolectric, with the stand-ins of stubs/, and saves each screen to target/screens/. With
 * -Dlogin=user,password,url,company it fills the login form, presses Submit and saves every tab.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlogin=asha,asha123,localhost,91
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		final Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// Without the property, splitting the empty string gives one element, so the form is left
		// untouched.
		String[] input = System.getProperty("login", "").split(",");
		if (input.length == 4) {
			int[] fields = { R.id.edt_mail, R.id.edt_pwd, R.id.edt_url, R.id.edt_comp_id };
			for (int i = 0; i < 4; i++) {
				((EditText) login.findViewById(fields[i])).setText(input[i]);
			}
			login.findViewById(R.id.btn_submit).performClick();
			try {
				// waitFor throws AssertionError when no activity starts; it is caught so the login
				// screen is still saved.
				waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			} catch (AssertionError e) {
				System.out.println("Login refused: still on the login screen");
			}
		}
		save(login, "login");
		// Null when login started nothing, which skips the tabs.
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next != null) {
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			ActionBar bar = main.getActionBar();
			for (int i = 0; i < bar.getTabCount(); i++) {
				bar.selectTab(bar.getTabAt(i));
				// Twenty rounds of 100 ms looper time plus real sleep, about two seconds per tab,
				// let background loads post their results before drawing.
				for (int wait = 0; wait < 20; wait++) {
					shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(100);
				}
				save(main, "tab" + i);
			}
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		shadowOf(activity.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + file);
	}
}
