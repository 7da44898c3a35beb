/*
 * Robolectric tests for the send tab, page 0 of the main screen, against the same server. Setup
 * logs in, installs PhoneProvider to serve contact and call log rows, and waits until four
 * brochures are listed. Tests drive the form through its views: a touch at a field's right edge
 * opens a picker, brochure rows toggle on click, and the bottom bar stores the contact and then
 * offers four send ways. Results are read back from the server's report, its request log and
 * outbox, the started intents and the clipboard.
 */
package com.ixtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtator.utility.General;
import com.ixtator.utility.MultiSelectionSpinner;
import com.ixtator.utility.PhoneContact;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SendFragmentTest extends AppTestBase {

	private MainActivity main;
	/**
	 * Root view of the send page, used for every field lookup.
	 */
	private View send;

	@Before
	public void openSendTab() throws Exception {
		loggedIn();
		PhoneProvider.install();
		main = mainScreen();
		send = page(main, 0).getView();
		// The brochure list fills in the background; four rows means the categories have arrived.
		waitFor(() -> list(R.id.lv_brochure).getCount() == 4);
	}

	private ListView list(int id) {
		return (ListView) send.findViewById(id);
	}

	private EditText field(int id) {
		return (EditText) send.findViewById(id);
	}

	/**
	 * A single ACTION_UP at x = getRight() - 1, y = 5 is what opens a field's picker in these
	 * tests.
	 */
	private void touchRightIcon(EditText edit) {
		long now = SystemClock.uptimeMillis();
		edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, edit.getRight() - 1, 5, 0));
	}

	/** The newest dialog that lists items, once it shows: progress dialogs come and go before it. */
	private AlertDialog listDialog() throws Exception {
		// An AlertDialog built without items gives a null list view, so message dialogs are passed
		// over as well.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Resource id the background drawable was loaded from, which tells the selected box image from
	 * the unselected one.
	 */
	private static int imageOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pickAContactWithTheFilter() throws Exception {
		new PhoneContact().forceReload();
		// Two phone contacts, with numbers in spaced and in +91 hyphenated form.
		PhoneProvider.serve(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				new Object[] { "Bala Krishnan", "080 2345 6789" },
				new Object[] { "Asha Rao", "+91 98450-12345" });
		touchRightIcon(field(R.id.edt_name));
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.List) != null);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.List).getRootView();
		final ListView contacts = (ListView) dialog.findViewById(R.id.List);
		assertEquals(2, contacts.getCount());
		((EditText) dialog.findViewById(R.id.EditBox)).setText("asha");
		// Lower-case asha keeps only Asha Rao, so the filter ignores case.
		waitFor(() -> contacts.getCount() == 1);
		contacts.performItemClick(null, 0, 0);
		assertEquals("Asha Rao", field(R.id.edt_name).getText().toString());
		// +91 98450-12345 becomes 9845012345, with spaces, the hyphen and the country prefix
		// removed.
		assertEquals("9845012345", field(R.id.edt_phone).getText().toString());
	}

	@Test
	public void pickARecentCall() throws Exception {
		// Outgoing, incoming and missed calls. The first number has a leading 0 and the third is a
		// ten-digit number starting with 91.
		PhoneProvider.serve(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
						CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME },
				new Object[] { 1, "09845012345", CallLog.Calls.OUTGOING_TYPE, 3000, 60, "Asha Rao" },
				new Object[] { 2, "+919900011122", CallLog.Calls.INCOMING_TYPE, 2000, 30, null },
				new Object[] { 3, "9198765432", CallLog.Calls.MISSED_TYPE, 1000, 0, "Ravi" });
		touchRightIcon(field(R.id.edt_phone));
		AlertDialog calls = listDialog();
		ListView rows = calls.getListView();
		// Each row's sign icon must match its call type, in the served order.
		int[] icons = { R.drawable.outgoung, R.drawable.incoming, R.drawable.missed_call };
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.iv_sign);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		shadowOf(calls).clickOnItem(0);
		// Choosing a call fills in the cached name, and 09845012345 loses its leading 0.
		assertEquals("Asha Rao", field(R.id.edt_name).getText().toString());
		assertEquals("9845012345", field(R.id.edt_phone).getText().toString());

		touchRightIcon(field(R.id.edt_phone));
		shadowOf(listDialog()).clickOnItem(2);
		assertEquals("a ten-digit number keeps its leading 91", "9198765432", field(R.id.edt_phone).getText().toString());
	}

	@Test
	public void sendStoresTheContactAndOffersFourWays() throws Exception {
		ListView brochures = list(R.id.lv_brochure);
		// Rows 0 and 1 are clicked once and row 2 twice, so it ends unselected. That leaves
		// brochures 1 and 2, sent as categoryid=1,2.
		brochures.getChildAt(0).performClick();
		brochures.getChildAt(1).performClick();
		brochures.getChildAt(2).performClick();
		brochures.getChildAt(2).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(R.drawable.selected_box, imageOf(brochures.getChildAt(1)));
		assertEquals(R.drawable.unselected_box, imageOf(brochures.getChildAt(2)));

		MultiSelectionSpinner groups = (MultiSelectionSpinner) send.findViewById(R.id.sp_grp);
		groups.performClick();
		// Item 0 was already selected, so tapping item 2 gives indices 0 and 2, which the request
		// sends as group ids 3 and 5.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(0, 2), groups.getSelectedIndicies());
		assertEquals("Dealers, Exporters", groups.getSelectedItem());

		field(R.id.edt_next_phone).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, shown as 15-Jan-2027.
		picker.updateDate(2027, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("15-Jan-2027", field(R.id.edt_next_phone).getText().toString());

		// 98 plus the nine-digit run tag gives a fresh eleven-digit phone.
		String phone = "98" + (System.nanoTime() % 100000000L + 100000000L);
		field(R.id.edt_name).setText("Meena Iyer");
		field(R.id.edt_phone).setText(phone);
		field(R.id.edt_email).setText("meena@example.com");
		field(R.id.edt_city).setText("Pune");
		field(R.id.edt_cmpnyName).setText("Iyer Works");
		field(R.id.edt_note).setText("wants lathes");
		// Sent as important=2 in the stored request.
		send.findViewById(R.id.rd_btn_imp).performClick();
		int outboxBefore = stubsFile("outbox.txt").length();
		send.findViewById(R.id.rl_bottom).performClick();

		AlertDialog ways = listDialog();
		assertEquals("Send Using...", shadowOf(ways).getTitle());
		assertEquals("WITH ACMEIN", ways.getListView().getAdapter().getItem(0));
		// By the time the dialog shows, the contact is already in the server's report.
		String report = report(phone);
		assertTrue(report, report.contains("<name>Meena Iyer</name>") && report.contains("<note>wants lathes</note>")
				&& report.contains("<nextcall>15-Jan-2027</nextcall>") && report.contains("<email>meena@example.com</email>"));
		// The stub server logs each form map in parameter order. This string therefore also pins
		// the order of the fields the app posts, along with the sender phone and email it adds
		// from login.
		String stored = stubsFile("requests.log");
		assertTrue(stored.contains("categoryid=1,2, name=Meena Iyer, phone=" + phone + ", email=meena@example.com, "
				+ "senderphone=9845000001, senderemail=asha, note=wants lathes, groupid=3,5, important=2, city=Pune, "
				+ "company=Iyer Works, nextcall=15-Jan-2027}"));
		// (?s) lets .*? cross lines, and the lazy match keeps the first url, the first chosen
		// brochure's link.
		String link = report.replaceAll("(?s).*?<url>([^<]*)</url>.*", "$1");

		// The gateway SMS must list only the chosen brochures, each name above its link, and close
		// with the sender's regards.
		ways.getListView().performItemClick(null, 0, 0);
		waitFor(() -> "Message Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
		String sms = stubsFile("outbox.txt").substring(outboxBefore);
		assertTrue(sms, sms.contains("To: " + phone) && sms.contains("Dear Meena Iyer")
				&& sms.contains("Our brochures:") && sms.contains("Lathe Catalogue\n" + link)
				&& sms.contains("Drill Price List") && sms.contains("Regards, Asha") && !sms.contains("Service Plans"));

		ways.getListView().performItemClick(null, 1, 1);
		// Email goes through a chooser whose EXTRA_INTENT is the ACTION_SEND. Its text must be
		// part of the SMS, and the other two ways repeat it exactly.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("meena@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String message = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, sms.contains(message));

		ways.getListView().performItemClick(null, 2, 2);
		Intent sendTo = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:" + phone, sendTo.getDataString());
		assertEquals(message, sendTo.getStringExtra("sms_body"));

		ways.getListView().performItemClick(null, 3, 3);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void failedStoreOffersNothingAndASpacedPhoneReachesTheGateway() throws Exception {
		list(R.id.lv_brochure).getChildAt(0).performClick();
		// For example, 93123456789 is typed as 93123 456789. The gateway strips the space, so the
		// outbox shows the plain number.
		String phone = "93" + (System.nanoTime() % 100000000L + 100000000L);
		field(R.id.edt_name).setText("Sunil");
		field(R.id.edt_phone).setText(phone.substring(0, 5) + " " + phone.substring(5));
		// isSent is reset so the assertion below shows that the failed store did not set it.
		MainActivity.isSent = false;
		// The server knows no company for this key and answers with an empty body, which the app
		// reports as a failed store.
		General.Access_Key = "not-a-key";
		send.findViewById(R.id.rl_bottom).performClick();
		waitFor(() -> "Could not send Detail".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(MainActivity.isSent);

		// With the key restored, pressing send again reaches the send-way dialog.
		General.Access_Key = "acme-key-91";
		int outboxBefore = stubsFile("outbox.txt").length();
		send.findViewById(R.id.rl_bottom).performClick();
		listDialog().getListView().performItemClick(null, 0, 0);
		waitFor(() -> "Message Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(stubsFile("outbox.txt").substring(outboxBefore).contains("To: " + phone));
	}

	@Test
	public void failedListsLeaveSendAnswering() throws Exception {
		General.Access_Key = "not-a-key";
		// The bad key is set before this main screen is built, so the lists it requests get empty
		// answers.
		final View failed = page(mainScreen(), 0).getView();
		// Loading has ended once the progress bar is gone; send must still respond, with the
		// no-brochure toast.
		waitFor(() -> failed.findViewById(R.id.pbar).getVisibility() == View.GONE);
		((EditText) failed.findViewById(R.id.edt_name)).setText("Nobody");
		((EditText) failed.findViewById(R.id.edt_phone)).setText("9845011111");
		failed.findViewById(R.id.rl_bottom).performClick();
		assertEquals("Please select Brochure", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendWithoutBrochureStoresNothing() throws Exception {
		String phone = "97" + (System.nanoTime() % 100000000L + 100000000L);
		field(R.id.edt_name).setText("Nobody");
		field(R.id.edt_phone).setText(phone);
		send.findViewById(R.id.rl_bottom).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("Please select Brochure", ShadowToast.getTextOfLatestToast());
		// Send stops at the toast, so nothing reaches the server's report for this phone.
		assertFalse(report(phone).contains("<contact>"));
	}
}
