package com.ixtator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ixtator.utility.General;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for every test: the phone's app data folder, and the stand-in servers of
 * stubs/ running on this machine. Each test class carries @LazyApplication(LazyLoad.ON), so the
 * application starts after this set-up.
 */
public abstract class AppTestBase {

	static final String URL = "localhost";
	private static Process stubs;

	@Before
	public void setUpHost() throws Exception {
		Path data = Paths.get("/data/data/com.ixtator");
		Files.createDirectories(data.getParent());
		Files.deleteIfExists(data);
		Files.createSymbolicLink(data, RuntimeEnvironment.getTempDirectory()
				.createIfNotExists("com.ixtator-dataDir"));
		startStubs();
	}

	static synchronized void startStubs() throws Exception {
		if (!stubsAnswer()) {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			stubs = new ProcessBuilder(java, "stubs/StubServer.java").inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
			for (int i = 0; i < 300 && !stubsAnswer(); i++) {
				Thread.sleep(100);
			}
		}
	}

	private static boolean stubsAnswer() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saved credentials of the stand-in's user, as a login leaves them. */
	static void loggedIn() {
		app().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
				.putString("Username", "asha").putString("Password", "asha123")
				.putString("Url", URL).putString("AccessKey", "acme-key-91")
				.putString("Comp_id", "91").commit();
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("strSmsId", "ACMEIN").putString("strEmail", "asha")
				.putString("strPhone", "9845000001").putString("strHi", "Dear")
				.putString("strDesc1", "Our brochures:").putString("strDesc2", "Regards, Asha").commit();
		General.URL = URL;
		General.Access_Key = "acme-key-91";
	}

	/** Runs the main looper until the condition holds: AsyncTasks finish on real threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The ViewPager's page at that position, as FragmentPagerAdapter tags it. */
	static Fragment page(MainActivity main, int position) {
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static MainActivity mainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Posts a form to the central admin stand-in, with the company's access key. */
	static String post(String path, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new java.net.URL("http://" + URL + "/centraladmin/" + path).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("accesskey=acme-key-91&" + form).getBytes(StandardCharsets.UTF_8));
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Every record the stand-in keeps for that phone, newest first. */
	static String report(String phone) throws Exception {
		return post("newxmlbrochure/read_report_v2", "phone=" + phone);
	}

	/** A file the stand-ins write in stubs/: outbox.txt, requests.log. */
	static String stubsFile(String name) throws Exception {
		Path file = Paths.get("stubs", name);
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}
}
