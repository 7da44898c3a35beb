/*
 * Robolectric tests for the reports tab, the third pager page, run against the server at
 * AppTestBase's URL. Setup posts the contacts through add_contact, fetches Leela's brochure link
 * once, then shows the tab and waits until both phones are rows of the expandable list. The
 * helpers find rows by phone through the list's adapter and build row views from it, while choose
 * and tapBrochure drive the spinners and the brochure dialog. The tests cover ordering, refresh,
 * search, history, resending, calling, saving to contacts and next-call dates.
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
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Contacts;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtator.fragments.ReportsFragment;
import com.ixtator.models.ContactModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ReportsFragmentTest extends AppTestBase {

	private MainActivity main;
	private ReportsFragment reports;
	private ExpandableListView list;
	/**
	 * The phones and Kiran's name carry the nonce, so rows and search terms from other records on
	 * the same server don't match them.
	 */
	private String kiranPhone, leelaPhone, kiran;
	/**
	 * Nine-digit run tag, also appended to Kiran's second note so a search can single out that
	 * record.
	 */
	private long nonce;

	/** Kiran gets brochures 1 and 2, Leela brochure 4 and reads it, then Kiran gets brochure 1 again. */
	@Before
	public void openReportTab() throws Exception {
		loggedIn();
		PhoneProvider.install();
		// For a non-negative nanoTime the remainder lies in 0..99999999, and adding 100000000
		// makes it nine digits: 23456789 gives 123456789, so kiranPhone becomes the eleven-digit
		// 96123456789.
		nonce = System.nanoTime() % 100000000L + 100000000L;
		kiranPhone = "96" + nonce;
		leelaPhone = "95" + nonce;
		kiran = "Kiran " + nonce;
		post("newxmlbrochure/add_contact/", "categoryid=1,2&name=" + kiran + "&phone=" + kiranPhone + "&email=k@example.com&note=first visit");
		String leela = post("newxmlbrochure/add_contact/", "categoryid=4&name=Leela&phone=" + leelaPhone + "&note=met at the fair");
		String link = leela.replaceAll(".*<link>http://[^/]*([^<]*)</link>.*", "$1");
		new java.net.URL("http://" + URL + link).openStream().close();
		// Same phone as the first post, which is why Kiran's report row counts 2. Being posted
		// last also makes it the most recently sent record.
		post("newxmlbrochure/add_contact/", "categoryid=1&name=" + kiran + "&phone=" + kiranPhone + "&email=k@example.com&note=second visit " + nonce);

		main = mainScreen();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		// Idling lets the page change and the fragment's view creation run before page(main, 2)
		// reads it.
		shadowOf(main.getMainLooper()).idle();
		reports = (ReportsFragment) page(main, 2);
		list = (ExpandableListView) reports.getView().findViewById(R.id.lv_con);
		// The report loads in the background, so the rows are only there once the wait sees both
		// phones.
		waitFor(() -> row(leelaPhone) >= 0 && row(kiranPhone) >= 0);
	}

	/**
	 * Linear search over the adapter's groups, each a ContactModel. It returns -1 while no adapter
	 * is set or the phone is absent, and the waitFor conditions rely on that.
	 */
	private int row(String phone) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
			if (((ContactModel) adapter.getGroup(i)).getPhone().equals(phone)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a fresh group view from the adapter instead of reading an on-screen child, so its
	 * texts come from the current data.
	 */
	private View group(String phone) {
		return list.getExpandableListAdapter().getGroupView(row(phone), true, null, list);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row's first brochure child and returns the colour of the first
	 * ForegroundColorSpan on its read count. A text with no such span ends in an index error.
	 */
	private int readColour(String phone) {
		TextView read = (TextView) list.getExpandableListAdapter().getChildView(row(phone), 0, false, null, list)
				.findViewById(R.id.tv_tot_read);
		Spanned spanned = (Spanned) read.getText();
		return spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0].getForegroundColor();
	}

	/**
	 * Idles first so earlier posted work is done, then sends a touch down ahead of setSelection,
	 * as a user's tap would come. The old adapter is kept for an identity check: the wait ends
	 * only once a new adapter containing Kiran is installed, so the caller sees the reloaded
	 * order.
	 */
	private void choose(int spinnerId, int position) throws Exception {
		shadowOf(main.getMainLooper()).idle();
		Spinner spinner = (Spinner) reports.getView().findViewById(spinnerId);
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		final ExpandableListAdapter before = list.getExpandableListAdapter();
		spinner.setSelection(position);
		waitFor(() -> list.getExpandableListAdapter() != before && row(kiranPhone) >= 0);
	}

	/**
	 * Expanding the row puts its children in the flat list; the packed (group, child 0) position
	 * is then turned into a flat position and clicked with no view. The newest AlertDialog is the
	 * resend choice, whose items 0 to 3 the tests use as gateway SMS, email, SMS app and
	 * clipboard.
	 */
	private AlertDialog tapBrochure(String phone) throws Exception {
		list.expandGroup(row(phone));
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(row(phone), 0));
		list.performItemClick(null, flat, 0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void reportRowsOrderRefreshAndSearch() throws Exception {
		View kiranRow = group(kiranPhone);
		// Two records share Kiran's phone, and no call has been made yet.
		assertEquals("2", text(kiranRow, R.id.tv_counter));
		assertEquals("Total Calls : 0", text(kiranRow, R.id.tv_totalCall));
		assertTrue(text(kiranRow, R.id.tv_sentDate).matches("Sent Date : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Next Call : ", text(kiranRow, R.id.tv_nextCall));
		assertEquals("1", text(group(leelaPhone), R.id.tv_counter));
		View leelaBrochure = list.getExpandableListAdapter().getChildView(row(leelaPhone), 0, false, null, list);
		assertEquals("Service Plans", text(leelaBrochure, R.id.tv_brochure_name));
		// Leela's category 4 brochure was read once in setup, so it shows 1 in green, while
		// Kiran's unread one is red.
		assertEquals("1", text(leelaBrochure, R.id.tv_tot_read));
		assertEquals(android.graphics.Color.GREEN, readColour(leelaPhone));
		assertEquals(android.graphics.Color.RED, readColour(kiranPhone));
		// Only the b/ link was fetched, so the website is not marked as checked.
		assertEquals("No", text(leelaBrochure, R.id.tv_wb_checked));
		// Kiran's latest record was sent last, and the default order lists him above Leela.
		assertTrue(row(kiranPhone) < row(leelaPhone));

		// Sort position 1 puts Leela, the only contact with a read brochure, first. Back at sort
		// 0, order position 1 reverses the default.
		choose(R.id.sp_sortby, 1);
		assertTrue(row(leelaPhone) < row(kiranPhone));
		choose(R.id.sp_sortby, 0);
		choose(R.id.sp_orderby, 1);
		assertTrue(row(leelaPhone) < row(kiranPhone));

		// Same nine-digit tail with prefix 94, so the new phone is unique to this run.
		final String newPhone = "94" + kiranPhone.substring(2);
		post("newxmlbrochure/add_contact/", "categoryid=2&name=Late&phone=" + newPhone);
		shadowOf(main.getMainLooper()).idle();
		int shown = list.getExpandableListAdapter().getGroupCount();
		// Runnable::run runs AsyncTask background work on the calling thread, while its result
		// still reaches the UI through the main looper. Right after onRefresh, the old rows must
		// therefore still be the ones shown.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		reports.onRefresh();
		assertEquals("the rows shown stay until the reload hands over", shown, list.getExpandableListAdapter().getGroupCount());
		waitFor(() -> row(newPhone) >= 0);
		// Row count with every contact, which the empty search must bring back.
		final int all = list.getExpandableListAdapter().getGroupCount();

		// An upper-case piece of the name plus the nonce still finds Kiran, so the search ignores
		// case and matches inside the name.
		search("RAN " + nonce);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1 && row(kiranPhone) == 0);
		// Only Kiran's second note contains visit plus the nonce, so notes are searched as well.
		search("visit " + nonce);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1 && row(kiranPhone) == 0);
		// Matches Leela's brochure name in lower case. Kiran's brochures are categories 1 and 2,
		// so his row drops out.
		search("service plans");
		waitFor(() -> row(leelaPhone) >= 0 && row(kiranPhone) < 0);
		search("");
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == all);

		// With no active network, a new order selection must only show the no-connection toast and
		// leave no dialog showing.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Spinner order = (Spinner) reports.getView().findViewById(R.id.sp_orderby);
		long now = SystemClock.uptimeMillis();
		order.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		order.setSelection(0);
		shadowOf(main.getMainLooper()).idle();
		assertEquals("Please Check Internet Connection", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void search(String text) {
		((EditText) reports.getView().findViewById(R.id.edt_search)).setText(text);
	}

	@Test
	public void counterShowsHistoryAndBackReturns() throws Exception {
		// Count of the grouped rows, which back must restore.
		final int rows = list.getExpandableListAdapter().getGroupCount();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With background work inline, the counter tap empties the list first; the history arrives
		// when the looper runs the posted result.
		group(kiranPhone).findViewById(R.id.tv_counter).performClick();
		assertEquals("the history shows once handed over", 0, list.getExpandableListAdapter().getGroupCount());
		final TextView back = (TextView) reports.getView().findViewById(R.id.tv_back);
		// Kiran's two records come newest first, so group 0 holds the second visit.
		waitFor(() -> back.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() == 2);
		ContactModel newest = (ContactModel) list.getExpandableListAdapter().getGroup(0);
		assertEquals("second visit " + nonce, newest.getSenderNote());
		assertEquals("first visit", ((ContactModel) list.getExpandableListAdapter().getGroup(1)).getSenderNote());
		// Checked right after the click with no wait: back hides itself and restores the grouped
		// rows at once, without a reload.
		back.performClick();
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(rows, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void brochureResendsFourWays() throws Exception {
		// msglength=0 deducts (0 + 159) / 160 = 0 on the stub server, so this call only reads the
		// current credit.
		final String credit = post("orderapi/sms_reduct_counter", "msglength=0");
		// Only the outbox text appended after this length belongs to this test's SMS.
		int outboxBefore = stubsFile("outbox.txt").length();
		tapBrochure(kiranPhone).getListView().performItemClick(null, 0, 0);
		waitFor(() -> "Message Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
		String sms = stubsFile("outbox.txt").substring(outboxBefore);
		assertTrue(sms, sms.contains("To: " + kiranPhone) && sms.contains("Dear " + kiran)
				&& sms.contains("Lathe Catalogue\nhttp://localhost/centraladmin/b/"));
		// Only sms_reduct_counter with a non-zero length changes the credit, so this waits until
		// the app has charged the sent SMS.
		waitFor(() -> !post("orderapi/sms_reduct_counter", "msglength=0").equals(credit));

		tapBrochure(kiranPhone).getListView().performItemClick(null, 1, 1);
		// Email goes through a chooser whose EXTRA_INTENT is the send intent. Its text is the
		// message that the SMS app and clipboard ways must repeat.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("k@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String message = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.startsWith("Dear " + kiran));
		tapBrochure(kiranPhone).getListView().performItemClick(null, 2, 2);
		Intent sendTo = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:" + kiranPhone, sendTo.getDataString());
		assertEquals(message, sendTo.getStringExtra("sms_body"));
		tapBrochure(kiranPhone).getListView().performItemClick(null, 3, 3);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void phoneWithASpaceGetsTheResentSms() throws Exception {
		// The space is part of the stored phone, so the row is found by the spaced number.
		final String spaced = "93 " + nonce;
		post("newxmlbrochure/add_contact/", "categoryid=2&name=Sunil&phone=" + spaced);
		reports.onRefresh();
		waitFor(() -> row(spaced) >= 0);
		int outboxBefore = stubsFile("outbox.txt").length();
		tapBrochure(spaced).getListView().performItemClick(null, 0, 0);
		waitFor(() -> "Message Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
		// The gateway strips spaces before accepting 10 to 12 digits, so the outbox shows 93
		// joined directly to the nonce, eleven digits.
		assertTrue(stubsFile("outbox.txt").substring(outboxBefore).contains("To: 93" + nonce));
	}

	@Test
	public void withoutSenderIdTheMessageGivesTheSendersPhone() throws Exception {
		app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("strSmsId", "").commit();
		// The clipboard way hands back the whole message text without sending anything.
		tapBrochure(leelaPhone).getListView().performItemClick(null, 3, 3);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		String message = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(message, message.startsWith("Hi Leela") && message.endsWith("Call: 9845000001 for more detail"));
	}

	@Test
	public void phoneCallsAndSavesToContacts() throws Exception {
		// Tapping the phone opens a dialog: item 0 places a call and item 1 saves the contact.
		group(kiranPhone).findViewById(R.id.tv_phone).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + kiranPhone, call.getDataString());
		// The text after the first totalcalls tag must start with 1, so the first contact's count
		// went from 0 to 1 after the call.
		waitFor(() -> report(kiranPhone).startsWith("<contacts><contact><recordid>")
				&& report(kiranPhone).split("<totalcalls>")[1].startsWith("1<"));

		group(kiranPhone).findViewById(R.id.tv_phone).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
		// PhoneProvider keeps inserted values in order: the name row first, then the phone row.
		assertEquals(kiran, PhoneProvider.inserted.get(0).getAsString(Contacts.People.NAME));
		assertEquals(kiranPhone, PhoneProvider.inserted.get(1).getAsString(Contacts.Phones.NUMBER));
	}

	@Test
	public void nextCallDateShowsAndIsStored() throws Exception {
		group(leelaPhone).findViewById(R.id.tv_nextCall).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 1 is February, shown as 20-Feb-2027.
		picker.updateDate(2027, 1, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("Next Call : 20-Feb-2027", text(group(leelaPhone), R.id.tv_nextCall));
		waitFor(() -> report(leelaPhone).contains("<nextcall>20-Feb-2027</nextcall>"));
	}
}
