package com.ixtator.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtator.MainActivity;
import com.ixtator.R;
import com.ixtator.models.BrochureModel;
import com.ixtator.models.ContactModel;
import com.ixtator.utility.General;
import com.ixtator.utility.MyApplication;
import com.ixtator.utility.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements OnRefreshListener so that a swipe on swipeRefreshLayout calls onRefresh, which may
 * force a new BGTask through fetchData.
 */
public class ReportsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private ExpandableListView lv;
	ProgressDialog progress;
	/**
	 * The list the adapter is drawing right now: the grouped report, a detail list, or a filtered
	 * subset of either. ContactAdapter reads it through the fragment rather than keeping its own
	 * copy.
	 */
	private List<ContactModel> _listCon;
	/**
	 * Holds the grouped list while a detail list is shown. fetchData and the tv_back click put it
	 * back into _listCon only when it is non-empty.
	 */
	private List<ContactModel> _listConTemp;
	Spinner sp_orderby,sp_sortby;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set only by the touch listeners, so a selection event that no touch caused does not refetch.
	 * fetchData clears it again once it starts BGTask.
	 */
	boolean isSpinnerTouched=false;
	/**
	 * Labels of the dialog shown last. The dialog's click handler reads this field at the moment
	 * of the click.
	 */
	String[] finalItems;
	private ContactAdapter contactAdapter;
	ProgressBar pbar;
	MyApplication appStorage;
	private EditText edt_search;
	TextView tv_back;
	private DatePickerDialog fromDatePickerDialog;
	private SimpleDateFormat dateFormatter;
	Calendar newCalendar;
	/**
	 * Set by the onPreExecute of each task from the "brochureIds" preference, or null when that
	 * preference is absent.
	 */
	public static String xmlcategoryid="";
	/**
	 * Set to the tapped contact's phone just before BGTaskFullData starts.
	 */
	public static String phoneNumber="";
	private String strSmsId;
	String strNextCall="";
	/**
	 * Set by SendMessageReduceTask to the length of the trimmed, URL-encoded message text.
	 */
	public static int msgLength=0;	
	/**
	 * contName and recordID are filled by a tap on a phone number. DoAction then uses them to save
	 * the contact and to update the call counter.
	 */
	String contName="";
	String recordID="";
	/**
	 * Forces fetchData to reload while a swipe refresh is running. setData and onRefresh reset it
	 * to false.
	 */
	public boolean isForRefresh=false ;
	/**
	 * recordIDNextCall and clickPos are set by a tap on a "Next Call" label. The date picker
	 * listener and UpdateNextcallTask read them later.
	 */
	String recordIDNextCall="";
	int clickPos=0;


	public ReportsFragment() {
	}
	/**
	 * Holds the "settings" preferences. p and m are re-read from it on each child click, so the
	 * values always come from the latest stored strPhone and strEmail.
	 */
	SharedPreferences sp;
	String p,m;

	/**
	 * strEmail and strPhone are set by createMsgForList for the contact whose brochure was tapped.
	 * DoAction uses them as the mail and SMS recipient.
	 */
	private String strEmail;
	private String strPhone;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_reports, container,
				false);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

		lv=(ExpandableListView)rootView.findViewById(R.id.lv_con);
		appStorage = (MyApplication) getActivity().getApplicationContext();
		sp_orderby=(Spinner)rootView.findViewById(R.id.sp_orderby);
		sp_sortby=(Spinner)rootView.findViewById(R.id.sp_sortby);
		pbar=(ProgressBar)rootView.findViewById(R.id.pbar);
		edt_search=(EditText)rootView.findViewById(R.id.edt_search);
		tv_back=(TextView)rootView.findViewById(R.id.tv_back);

		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_green_dark, 
				android.R.color.holo_red_dark, 
				android.R.color.holo_blue_dark, 
				android.R.color.holo_orange_dark);


		// The list starts with the refresh spinner off and no forced reload. This way, unless
		// MainActivity.isSent is set, the first fetchData call either reuses existing data or
		// loads only because _listCon is still null.
		swipeRefreshLayout.setRefreshing(false);
		isForRefresh=false ;

		// This call runs before _listConTemp is created below, and fetchData checks _listConTemp
		// for null.
		try {
			fetchData();
		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report fetchData : ", ""+e.getMessage());
		}

		// Recreating the view always clears any saved grouped list.
		_listConTemp=new ArrayList<ContactModel>();

		// The spinner's text values ("desc"/"asc") are copied into XMLParser.orderis as they are
		// when the user picks one.
		List<String> orderBy=new ArrayList<String>();
		orderBy.add("desc");
		orderBy.add("asc");
		ArrayAdapter<String> OrderAdapter=new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, orderBy);
		OrderAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_orderby.setAdapter(OrderAdapter);

		// The chosen "sent" or "read" string goes into XMLParser.sortby in the same way.
		List<String> sortBy=new ArrayList<String>();
		sortBy.add("sent");
		sortBy.add("read");

		ArrayAdapter<String> sortByAdapter=new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, sortBy);
		sortByAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_sortby.setAdapter(sortByAdapter);




		// Leaves the detail view. The grouped list comes back only if one was saved; otherwise the
		// detail list stays in _listCon, and setData wraps it in a new adapter.
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_listConTemp!=null && _listConTemp.size()>0) {
					_listCon=_listConTemp;
				}

				sp_orderby.setVisibility(View.VISIBLE);
				sp_sortby.setVisibility(View.VISIBLE);
				tv_back.setVisibility(View.GONE);

				try {	
					setData();
				} catch (Exception e) {
					MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report setData : ", ""+e.getMessage());
				}

			}
		});


		// Returning false lets the spinner handle the touch as usual; the listener only records
		// that the user is the one changing the selection.
		sp_orderby.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				isSpinnerTouched = true;
				return false;
			}
		});
		sp_sortby.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isSpinnerTouched = true;
				return false;
			}
		});
		// Spinners report a selection when their adapter is first set. The isSpinnerTouched check
		// makes only user choices write the order and trigger a reload with a progress dialog.
		sp_orderby.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// fetchData sees isSpinnerTouched still true here, which forces BGTask, and then
				// clears the flag.
				if(isSpinnerTouched) {
					XMLParser.orderis=arg0.getItemAtPosition(arg2).toString();

					Log.e("isSpinnerTouched sp_orderby"," isSpinnerTouched "+isSpinnerTouched+" orderis "+XMLParser.orderis);
					showPDialog();

					try {
						fetchData();
					} catch (Exception e) {
						MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report fetchData() sp_orderby : ", ""+e.getMessage());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		sp_sortby.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Same flow as the order spinner, but it sets the sort field instead.
				if(isSpinnerTouched) {
					XMLParser.sortby=arg0.getItemAtPosition(arg2).toString();
					Log.e("isSpinnerTouched sp_sortby"," isSpinnerTouched "+isSpinnerTouched+" XMLParser.sortby "+XMLParser.sortby);
					showPDialog();

					try {
						fetchData();
					} catch (Exception e) {
						MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report fetchData() sp_orderby : ", ""+e.getMessage());
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Each keystroke re-runs the adapter's filter on the full list it was built with, so
		// deleting characters widens the results again.
		edt_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					System.out.println("Text [" + s + "]");
					// the adapter only exists once data has been loaded
					if (contactAdapter != null) {
						contactAdapter.getFilter().filter(s.toString());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		// Loads the sender phone and email once here; the child click handler reads them again
		// before using them.
		sp = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		p=sp.getString("strPhone",null);
		m=sp.getString("strEmail",null);

		// A tap on any brochure builds one message that lists every brochure of that contact, not
		// just the tapped one, and then offers ways to send it.
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,
					final int pos, final int childPos, long arg4) {

				p=sp.getString("strPhone",null);
				m=sp.getString("strEmail",null);

				// A fixed fallback number takes the place of a missing sender phone, so the
				// default message template always has a number to show.
				if (p==null) {
					p="5550100100";
				}
				// pos indexes the current _listCon, which may be filtered, so it matches the row
				// the user actually sees.
				ArrayList<BrochureModel> bmodelList=_listCon.get(pos).getBrochurelist();
				String res="";
				Log.e("bmodelList","bmodelList size "+bmodelList.size());
				// Pairs are joined with a blank line between them: brochures A (url a) and B (url
				// b) give "A\na\n\nB\nb". General.CheckNull is applied to name and url before
				// joining.
				for (int i = 0; i < bmodelList.size(); i++) {
					BrochureModel bmodel=bmodelList.get(i);
					String bname=bmodel.getBrochurename();
					String url=bmodel.getUrl();

					bname=General.CheckNull(bname);
					url=General.CheckNull(url);


					if (i==0) {
						res=bname+"\n"+url;
					}else
					{
						res=res+"\n\n"+bname+"\n"+url;
					}
				}


				BrochureModel bmodel=bmodelList.get(childPos);

				String finalMsg="";
				try {
					// If message building throws, finalMsg stays empty and the dialog still opens
					// with an empty payload.
					finalMsg=createMsgForList(bmodel,pos,res);
				} catch (Exception e) {
					MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report finalMsg lv.setOnChildClickListener ", ""+e.getMessage());
				}

				ShowDialogSelection(finalMsg,false,pos);

				// Returning false leaves the list's own click handling in place.
				return false;
			}
		});

		// Next-call dates are written as two-digit day, short English month name and four-digit
		// year, for example "05-Mar-" followed by the year. Locale.US keeps the month names in
		// English whatever the device language is.
		dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
		newCalendar = Calendar.getInstance();

		return rootView;
	}
	/**
	 * Builds the message text for contact pos from response, the list of brochures. It also stores
	 * that contact's email and phone in strEmail and strPhone, which DoAction uses later, so this
	 * call must come before the dialog action.
	 */
	protected String createMsgForList(BrochureModel bmodel, int pos,String response) {
		String finalMsg = "";
		String phn = _listCon.get(pos).getPhone();
		String name = _listCon.get(pos).getName();


		String mail=_listCon.get(pos).getMail();
		strEmail=mail;
		strPhone=phn;

		SharedPreferences pref = getActivity().getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		if (pref != null) {
			// A stored SMS sender id selects the custom template from preferences; without one,
			// the fixed default wording is used.
			strSmsId = pref.getString("strSmsId", null);
			if (strSmsId != null && strSmsId.length() > 0) {
				
				String strDesc1 = pref.getString("strDesc1", null);
				String strDesc2 = pref.getString("strDesc2", null);
				String strHi = pref.getString("strHi", null);

				// Each template part is optional. With strHi "Hello", name "Ann", strDesc1 "See"
				// and strDesc2 "Thanks", the result is "Hello Ann, \n\nSee\n\n<list>\n\nThanks". A
				// missing strHi makes the text start at strDesc1, and a null strDesc1 drops the
				// brochure list entirely.
				if (strHi != null && strHi.length() > 0) {
					finalMsg = strHi + " " + name + ", \n\n";
				}
				if (strDesc1 !=null) {
					finalMsg = finalMsg + strDesc1 + "\n\n" + response+"\n\n";
				}
				if (strDesc2 != null && strDesc2.length() > 0) {
					finalMsg = finalMsg + strDesc2;
				}

			}else {
				finalMsg = "Hi " + name + ", \n\n"
						+ "Click on link to see our brochure,\n\n" + response
						+ "\n\nCall: " + p + " for more detail";
			}
		}else {
			finalMsg = "Hi " + name + ", \n\n"
					+ "Click on link to see our brochure,\n\n" + response
					+ "\n\nCall: " + p + " for more detail";
		}




		return finalMsg;
	}

	/**
	 * Not cancelable by the user. Only the newest dialog is kept in progress, so DismissPDialog
	 * closes just that one.
	 */
	protected void showPDialog() {
		progress=ProgressDialog.show(getActivity(), "", "Please Wait", false);
	}
	protected void DismissPDialog() {
		if (progress!=null && progress.isShowing()) {
			progress.dismiss();	
		}
	}
	/**
	 * Chooses between a network reload and reusing data already in memory. Offline, it only shows
	 * a toast and closes the progress dialog, and _listCon stays as it is.
	 */
	private void fetchData() {
		if (General.isOnline(getActivity())) {


			// A message just sent from the main screen, a spinner change or a swipe each force a
			// reload. Two of those flags are cleared before the task starts; isForRefresh is
			// cleared later by setData.
			if (MainActivity.isSent || isSpinnerTouched || isForRefresh) {
				MainActivity.isSent=false;
				isSpinnerTouched=false;

				new BGTask().execute();

			}else {
				// With data already loaded, the grouped list is put back if a detail view replaced
				// it, and the list is redrawn without a request.
				if (_listCon!=null) {
					if (_listConTemp!=null && _listConTemp.size()>0) {
						_listCon=_listConTemp;
					}
					setData();
				}else {
					// The first load gives _listCon an empty list so that later calls take the
					// reuse branch; BGTask swaps in the parsed list when it finishes.
					_listCon=new ArrayList<ContactModel>();

					new BGTask().execute();
				}
			}

		}else {
			General.ShowToast(getActivity(), "Please Check Internet Connection");
			DismissPDialog();
		}

	}

	/**
	 * Always builds a new adapter, which resets any active search filter. It ends every loading
	 * indicator even when _listCon is null, so it works as the common finish step after a load.
	 */
	public void setData() {
		if (_listCon!=null) {
			contactAdapter=new ContactAdapter(getActivity(), _listCon);
			lv.setAdapter(contactAdapter);
			lv.setGroupIndicator(null);

		}
		swipeRefreshLayout.setRefreshing(false);
		isForRefresh=false ;
		pbar.setVisibility(View.GONE);
		DismissPDialog();
	}
	/**
	 * Shows the send or call options for strFinalRes. The dialog only appears when an SMS sender
	 * id is stored; otherwise a toast asks for one, and that applies to the call options too.
	 */
	public void ShowDialogSelection(final String strFinalRes, final boolean isForCall, final int pos) {

		SharedPreferences pref = getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE);
		strSmsId = pref.getString("strSmsId", null);

		if (strSmsId!=null) {

			// DoAction switches on the index, not the label, so the order here must match it: 0
			// sends through the sender id, 1 mails, 2 opens the SMS app and 3 copies. For calls, 0
			// dials and 1 saves the contact.
			final String[] items={"WITH "+ strSmsId.toUpperCase(),"TO MAIL","VIA SMS","COPY PASTE"};
			final String[] itemsForCall={"CALL","SAVE TO CONTACT"};

			finalItems=items;
			if (isForCall) {
				finalItems=itemsForCall;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Send Using...");
			builder.setItems(finalItems, new DialogInterface.OnClickListener() 
			{ 	
				@Override
				public void onClick(DialogInterface dia, int which) 		
				{ 	
					try {
						// Any exception from the chosen action is written to the log file, and the
						// dialog is dismissed anyway.
						DoAction(finalItems[which],which,strFinalRes,isForCall);
					} catch (Exception e) {
						MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report DoAction  : "+finalItems[which], ""+e.getMessage());
					}
					dia.dismiss(); 
				} 	
			});

			// Close has an empty handler; AlertDialog dismisses itself when a button is pressed.
			builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dia, int arg1) {

				}
			});


			// Create the alert dialog using the builder.
			AlertDialog dialog = builder.create();
			// Show the alert dialog on the screen.
			dialog.show();
		}else {
			Toast.makeText(getActivity(), "Please set sms id", Toast.LENGTH_SHORT).show();
		}



	}

	/**
	 * For calls, strFinalRes is the phone number; otherwise it is the message text, and the
	 * recipient comes from strEmail or strPhone set earlier by createMsgForList.
	 */
	protected void DoAction(String action, int item, String strFinalRes, boolean isForCall) {
		if (isForCall) {
			if (item==0) {
				// ACTION_CALL dials right away instead of opening the dialer, and it needs the
				// CALL_PHONE permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + strFinalRes));
				startActivity(callIntent);

				try {
					if (recordID!=null) {
						// recordID was set by the same phone tap that opened this dialog.
						new UpdateCallCounter().execute("");
					}
				} catch (Exception e) {
					MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report UpdateCallCounter  : ", ""+e.getMessage());
				}

			}else if (item==1) {


				// contName comes from the most recent phone tap, and an empty name is used if it
				// is null.
				addContact(contName, strFinalRes);
				Toast.makeText(getActivity(), "Contact Saved", Toast.LENGTH_SHORT).show();



			}
		}else {
			if (item==1) {
				sendMail(strEmail,strFinalRes);
			}else if (item==0) {
				// Two requests go out: one updates a message counter on the server, and one sends
				// the SMS through the HTTP gateway. From Honeycomb on, plain execute() runs tasks
				// one after another on a single thread, so THREAD_POOL_EXECUTOR lets the two run
				// at the same time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new SendMessageReduceTask(strPhone,strFinalRes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					new SendMessageTask(strPhone,strFinalRes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					new SendMessageReduceTask(strPhone,strFinalRes).execute("");
					new SendMessageTask(strPhone,strFinalRes).execute("");
				}	
			}else if (item==2) {
				sendSmsViaphone(strPhone,strFinalRes);
			}else if (item==3) {
				CopyToClip(strFinalRes);
				General.ShowToast(getActivity(), "Copied To Clipboard");
			}	
		}
	}

	/**
	 * Opens a chooser for sending msg2 by mail to mail2, with the SMS sender id as the subject. A
	 * toast appears instead if no app can handle it.
	 */
	protected void sendMail(String mail2, String msg2) {

		Log.i("Send email", "");
		String[] TO = {mail2};

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		// setType clears the data URI set just above, and the later message/rfc822 type replaces
		// text/plain. That final type is what limits the chooser to mail apps.
		emailIntent.setType("text/plain");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSmsId);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg2);


		emailIntent.setType("message/rfc822");

		try {
			startActivity(Intent.createChooser(emailIntent,
					"Send mail..."));
			Log.i("Finished sending email...", "");
		} 
		catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), 
					"There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Below Honeycomb only the older text ClipboardManager exists. Newer devices take a labeled
	 * ClipData, and that API call is guarded by the version check, which is why the lint warning
	 * is suppressed.
	 */
	@SuppressLint("NewApi")
	private void CopyToClip(String msg2) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(msg2);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Brochure Link", msg2);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * The smsto: URI and the sms_body extra open a messaging app with the number and text filled
	 * in; the user still sends the message there.
	 */
	private void sendSmsViaphone(String nmber2, String msg2) {

		Uri uri = Uri.parse("smsto:" + nmber2);
		Intent it = new Intent(
				Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", msg2);
		startActivity(it); 
	}

	/**
	 * In detail mode, where tv_back is visible, a swipe is stopped at once because fetchData would
	 * not reload the detail list. Otherwise isForRefresh forces a new BGTask.
	 */
	@Override
	public void onRefresh() {
		swipeRefreshLayout.setRefreshing(true);
		if (tv_back.getVisibility()==View.VISIBLE) {
			swipeRefreshLayout.setRefreshing(false);
			isForRefresh=false ;
		}else {
			isForRefresh=true ;
			fetchData();
		}
	}

	/**
	 * Writes through the older Contacts.People provider in two inserts. The first creates the
	 * person with the name and number; the second adds a mobile phone row under that person's
	 * phones directory, built from the URI the first insert returned.
	 */
	private void addContact(String name, String phone) {

		if (name==null) {
			name="";
		}

		ContentValues values = new ContentValues();
		values.put(Contacts.People.NUMBER,phone);
		values.put(Contacts.People.TYPE, Contacts.PhonesColumns.TYPE_CUSTOM);
		values.put(Contacts.People.LABEL, name);
		values.put(Contacts.People.NAME, name);

		// The URI returned here identifies the new person and is needed to attach the phone row
		// below.
		Uri dataUri = getActivity().getContentResolver().insert(Contacts.People.CONTENT_URI, values);

		Uri updateUri = Uri.withAppendedPath(dataUri, Contacts.People.Phones.CONTENT_DIRECTORY);
		values.clear();

		values.put(Contacts.Phones.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
		values.put(Contacts.Phones.NUMBER, phone);
		getActivity().getContentResolver().insert(updateUri, values);

	}

	/**
	 * Loads the grouped report. The field initializers run when the task is created on the UI
	 * thread, which is when the preferences are read; onPreExecute then publishes the brochure ids
	 * before the request runs.
	 */
	private class BGTask extends AsyncTask<String, Integer, String> {

		String response="";
		List<ContactModel> list=new ArrayList<ContactModel>();
		SharedPreferences spSize = getActivity()
				.getSharedPreferences("setSize", Context.MODE_PRIVATE);
		String bsize = spSize.getString("brochureIds", null);

		SharedPreferences sp = getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE);
		String senderPhone=sp.getString("strPhone",null);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			xmlcategoryid=bsize;
		}

		@Override
		protected String doInBackground(String... params) {
			XMLParser parser =new XMLParser(getActivity());

			// General.isFrom is set before the request, and each task in this fragment sets its
			// own value first.
			General.isFrom="ReadContact";
			String URLGroup="http://"+General.URL+"/centraladmin/newxmlbrochure/read_report_group_by_phone_v2";
			String xml=parser.getXmlFromUrl(URLGroup);
			Log.e("casa", "data for read report is"+xml);


			try {
				// Raw ampersands are not allowed in XML, so every & is escaped before parsing: a
				// name such as "A&B" becomes "A&amp;B" and reads back as "A&B".
				xml=xml.replace("&", "&amp;");
				Document doc=parser.getDomElement(xml);
				doc.getDocumentElement().normalize();
				NodeList nl=doc.getElementsByTagName("contact");

				// Each contact element becomes a ContactModel. If getValue returns null, the ""+
				// concatenation stores the text "null".
				for (int i = 0; i < nl.getLength(); i++) {
					Element contactNode=(Element) nl.item(i);
					ContactModel cmodel=new ContactModel();

					cmodel.setNextCall(""+parser.getValue(contactNode, "nextcall"));
					cmodel.setRecordCounter(""+parser.getValue(contactNode, "recordcounter"));
					cmodel.setTotalCalls(""+parser.getValue(contactNode, "totalcalls"));
					cmodel.setName(""+parser.getValue(contactNode, "name"));
					cmodel.setPhone(""+parser.getValue(contactNode, "phone"));
					cmodel.setSenderNote(""+parser.getValue(contactNode, "note"));
					cmodel.setMail(""+parser.getValue(contactNode, "email"));
					cmodel.setSenderMail(""+parser.getValue(contactNode, "senderemail"));
					cmodel.setSenderPhone(""+parser.getValue(contactNode, "senderid"));
					cmodel.setRecordId(""+parser.getValue(contactNode, "recordid"));

					// getElementsByTagName returns every brochure element anywhere under this
					// contact, in document order.
					NodeList brochureList=contactNode.getElementsByTagName("brochure");
					ArrayList<BrochureModel> blist=new ArrayList<BrochureModel>();
					for (int j = 0; j < brochureList.getLength(); j++) {
						Element brochureNode=(Element) brochureList.item(j);

						BrochureModel bmodel=new BrochureModel();

						bmodel.setReaddt(""+parser.getValue(brochureNode, "dateread"));
						bmodel.setSentdt(""+parser.getValue(brochureNode, "datesent"));
						bmodel.setTotread(""+parser.getValue(brochureNode, "totalread"));
						bmodel.setCheckedWb(""+parser.getValue(brochureNode, "checkedwebsite"));
						bmodel.setUrl(""+parser.getValue(brochureNode, "url"));
						bmodel.setBrochurename(""+parser.getValue(brochureNode, "brochurename"));

						Log.e("dateread",""+parser.getValue(brochureNode, "dateread"));

						blist.add(bmodel);
					}
					cmodel.setBrochurelist(blist);
					list.add(cmodel);

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			// The result is always null, and the parsed data reaches the UI through the list field
			// instead.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS","response "+result);
			super.onPostExecute(result);

			// Runs on the UI thread, so replacing _listCon and rebuilding the adapter here is done
			// on the same thread that draws the list.
			_listCon=list;
			setData();
		}
	}	
	/**
	 * Loads the detail list for the contact whose phone was stored in phoneNumber, using a
	 * different endpoint and the same parsing as BGTask except that recordcounter is not read.
	 */
	private class BGTaskFullData extends AsyncTask<String, Integer, String> {

		String response="";
		List<ContactModel> list=new ArrayList<ContactModel>();
		SharedPreferences spSize = getActivity()
				.getSharedPreferences("setSize", Context.MODE_PRIVATE);
		String bsize = spSize.getString("brochureIds", null);

		SharedPreferences sp = getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE);
		String senderPhone=sp.getString("strPhone",null);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			xmlcategoryid=bsize;
		}

		@Override
		protected String doInBackground(String... params) {
			XMLParser parser =new XMLParser(getActivity());

			General.isFrom="ReadContact";
			String URLGroup="http://"+General.URL+"/centraladmin/newxmlbrochure/read_report_v2";
			String xml=parser.getXmlFromUrl(URLGroup);
			Log.e("casa", "data for read report is"+xml);


			try {
				xml=xml.replace("&", "&amp;");
				Document doc=parser.getDomElement(xml);
				doc.getDocumentElement().normalize();
				NodeList nl=doc.getElementsByTagName("contact");
				for (int i = 0; i < nl.getLength(); i++) {
					Element contactNode=(Element) nl.item(i);
					ContactModel cmodel=new ContactModel();

					cmodel.setNextCall(""+parser.getValue(contactNode, "nextcall"));
					cmodel.setTotalCalls(""+parser.getValue(contactNode, "totalcalls"));
					cmodel.setName(""+parser.getValue(contactNode, "name"));
					cmodel.setPhone(""+parser.getValue(contactNode, "phone"));
					cmodel.setSenderNote(""+parser.getValue(contactNode, "note"));
					cmodel.setMail(""+parser.getValue(contactNode, "email"));
					cmodel.setSenderMail(""+parser.getValue(contactNode, "senderemail"));
					cmodel.setSenderPhone(""+parser.getValue(contactNode, "senderid"));
					cmodel.setRecordId(""+parser.getValue(contactNode, "recordid"));

					NodeList brochureList=contactNode.getElementsByTagName("brochure");
					ArrayList<BrochureModel> blist=new ArrayList<BrochureModel>();
					for (int j = 0; j < brochureList.getLength(); j++) {
						Element brochureNode=(Element) brochureList.item(j);

						BrochureModel bmodel=new BrochureModel();

						bmodel.setReaddt(""+parser.getValue(brochureNode, "dateread"));
						bmodel.setSentdt(""+parser.getValue(brochureNode, "datesent"));
						bmodel.setTotread(""+parser.getValue(brochureNode, "totalread"));
						bmodel.setCheckedWb(""+parser.getValue(brochureNode, "checkedwebsite"));
						bmodel.setUrl(""+parser.getValue(brochureNode, "url"));
						bmodel.setBrochurename(""+parser.getValue(brochureNode, "brochurename"));

						Log.e("dateread",""+parser.getValue(brochureNode, "dateread"));

						blist.add(bmodel);
					}
					cmodel.setBrochurelist(blist);
					list.add(cmodel);

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS","response "+result);
			super.onPostExecute(result);
			
			_listCon=list;
			// Showing tv_back switches the list into detail mode: getGroupView hides the counters,
			// and swipe refresh is ignored until back is pressed.
			tv_back.setVisibility(View.VISIBLE);
			
			
			try {	
				setData();
			} catch (Exception e) {
				MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At report setData: ", ""+e.getMessage());
			}
		}
	}

	/**
	 * Expandable-list adapter with search. Every getter reads the fragment's _listCon, while
	 * originalData keeps the full list the adapter was built with, so filtering never loses rows.
	 */
	class ContactAdapter extends BaseExpandableListAdapter implements Filterable {

		private List<ContactModel> originalData = null;

		private ItemFilter mFilter = new ItemFilter();

		public ContactAdapter(Context context,
				List<ContactModel> _listCon) {
			// Reassigns the fragment field to the list passed in; setData passes _listCon itself,
			// so in practice the two are already equal.
			ReportsFragment.this._listCon = _listCon;
			originalData=_listCon;

		}

		@Override
		public int getGroupCount() {
			return _listCon.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A contact without a brochure list shows no children instead of failing.
			int size=0;
			
			if (_listCon.get(groupPosition).getBrochurelist()!=null) {
				size=_listCon.get(groupPosition).getBrochurelist().size();
			}
			
			return size;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return ReportsFragment.this._listCon.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return ReportsFragment.this._listCon.get(groupPosition).getBrochurelist().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {

			// Ids are the positions themselves, so they change whenever filtering or reloading
			// reorders the rows.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		private void updatedata(){
			notifyDataSetChanged();
		}
		/**
		 * Builds a contact row. Every group is expanded as soon as it is drawn, so all brochures
		 * always show under their contact.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ExpandableListView mExpandableListView = (ExpandableListView) parent;
			mExpandableListView.expandGroup(groupPosition);
			View view = convertView;
			if (view==null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.raw_con_new, parent, false);
			}	
			TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
			final TextView tv_phone=(TextView)view.findViewById(R.id.tv_phone);
			TextView tv_note=(TextView)view.findViewById(R.id.tv_note);
			TextView tv_counter=(TextView)view.findViewById(R.id.tv_counter);
			TextView tv_totalCall=(TextView)view.findViewById(R.id.tv_totalCall);
			TextView tv_sentDate=(TextView)view.findViewById(R.id.tv_sentDate);
			final TextView tv_nextCall=(TextView)view.findViewById(R.id.tv_nextCall);

			String name="";
			String phn="";
			String note="";

			// The note row appears only for a non-empty note. The black prefix part is empty here,
			// so only the white note text is visible.
			String white1 =_listCon.get(groupPosition).getSenderNote();

			if (white1!=null && white1.length()>0) {
				SpannableStringBuilder builderN=new SpannableStringBuilder();

				SpannableString redSpannableN = new SpannableString(note);
				redSpannableN.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, note.length(), 0);
				builderN.append(redSpannableN);

				white1=General.CheckNull(white1);

				SpannableString whiteSpannable1= new SpannableString(white1);
				whiteSpannable1.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, white1.length(), 0);
				builderN.append(whiteSpannable1);
				tv_note.setText(builderN, TextView.BufferType.SPANNABLE);
				tv_note.setVisibility(View.VISIBLE);
			}else {
				tv_note.setVisibility(View.GONE);
			}


			final int posii=groupPosition;

			// The tag keeps the row's current group position, so the next-call click reads the
			// position of this drawing even when the view is reused.
			tv_nextCall.setTag(groupPosition);

			SpannableStringBuilder builder=new SpannableStringBuilder();

			SpannableString redSpannable = new SpannableString(name);
			redSpannable.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, name.length(), 0);
			builder.append(redSpannable);

			String white =_listCon.get(groupPosition).getName();
			SpannableString whiteSpannable= new SpannableString(white);
			whiteSpannable.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, white.length(), 0);
			builder.append(whiteSpannable);
			tv_name.setText(builder, TextView.BufferType.SPANNABLE);

			SpannableStringBuilder builderphn=new SpannableStringBuilder();

			SpannableString rdtSpannable = new SpannableString(phn);
			rdtSpannable.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, phn.length(), 0);
			builderphn.append(rdtSpannable);

			String whitephn =_listCon.get(groupPosition).getPhone();
			SpannableString whiteSpannable3= new SpannableString(whitephn);
			whiteSpannable3.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, whitephn.length(), 0);
			builderphn.append(whiteSpannable3);
			tv_phone.setText(builderphn, TextView.BufferType.SPANNABLE);

			// The read counter, which is also the way into the detail view, appears only in
			// grouped mode.
			if (tv_back.getVisibility()!=View.VISIBLE) {
				tv_counter.setText(""+_listCon.get(groupPosition).getRecordCounter());	
				tv_counter.setVisibility(View.VISIBLE);
			}else {

				tv_counter.setVisibility(View.INVISIBLE);
			}


			if (_listCon.get(groupPosition).getTotalCalls()!=null) {
				tv_totalCall.setText("Total Calls : "+_listCon.get(groupPosition).getTotalCalls());
				tv_totalCall.setVisibility(View.VISIBLE);
			}else {
				tv_totalCall.setVisibility(View.GONE);
			}

			// The label stays visible with an empty value so that a next-call date can still be
			// set by tapping it.
			if (_listCon.get(groupPosition).getNextCall()!=null && _listCon.get(groupPosition).getNextCall().length()>0) {
				tv_nextCall.setText("Next Call : "+_listCon.get(groupPosition).getNextCall());
				tv_nextCall.setVisibility(View.VISIBLE);
			}else {	
				tv_nextCall.setText("Next Call : ");
				tv_nextCall.setVisibility(View.VISIBLE);
				Log.e("date", " Next Call : posi "+groupPosition);
			}
			tv_nextCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Stores the row and record for the date picker listener and
					// UpdateNextcallTask, which read these fields later instead of receiving them
					// as arguments.
					clickPos=Integer.parseInt(tv_nextCall.getTag().toString());
					Log.e("date", " Next Call : posi "+clickPos);
					recordIDNextCall=_listCon.get(clickPos).getRecordId();
					fromDatePickerDialog.show();
				}
			});

			// A new picker replaces the field each time a row is drawn, so the tap shows the one
			// made by the most recently drawn row. It starts at the date captured when the view
			// was created, and the listener updates the contact at clickPos.
			fromDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					Calendar newDate = Calendar.getInstance();
					// Picker and Calendar both count months from zero, so the value passes through
					// unchanged. Month index 2 and day 5 format as text starting "05-Mar-".
					newDate.set(year, monthOfYear, dayOfMonth);

					strNextCall=dateFormatter.format(newDate.getTime());

					_listCon.get(clickPos).setNextCall(""+strNextCall);
					tv_nextCall.setText("Next Call : "+strNextCall);
					Log.e("date", " strNextCall "+strNextCall+" pos "+clickPos);

					// The new date is stored in the model first, so it shows locally even when the
					// device is offline and the server update below is skipped.
					updatedata();

					if (General.isOnline(getActivity())) {
						new UpdateNextcallTask().execute("");
					}

				}
			},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
			
			
			// The sent date shown for a contact is that of its first brochure.
			if (_listCon.get(groupPosition).getBrochurelist()!=null && 
					_listCon.get(groupPosition).getBrochurelist().size()>0) {
				if (_listCon.get(groupPosition).getBrochurelist().get(0).getSentdt()!=null) {
					tv_sentDate.setText("Sent Date : "+_listCon.get(groupPosition).getBrochurelist().get(0).getSentdt());
					tv_sentDate.setVisibility(View.VISIBLE);
				}
			}else {
				tv_sentDate.setVisibility(View.GONE);
			}
			
			
			// Stores the contact's name and record id for DoAction, then offers the call options
			// with the phone number as the payload. The pos argument is not used in call mode.
			tv_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phnum=_listCon.get(posii).getPhone();
					contName=_listCon.get(posii).getName();
					recordID=_listCon.get(posii).getRecordId();
					if (phnum!=null && phnum.length()>0) {
						ShowDialogSelection(phnum,true,0);		
					}
				}
			});

			// Enters detail mode. The grouped list is saved and an empty list is shown while
			// BGTaskFullData loads; the static phoneNumber is set before the task starts.
			tv_counter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (General.isOnline(getActivity())) {
						tv_back.setVisibility(View.VISIBLE);
						_listConTemp=_listCon;
						phoneNumber=_listCon.get(posii).getPhone();
						// The adapter reads the fragment field, so assigning an empty list and
						// notifying clears the visible rows right away.
						_listCon=new ArrayList<ContactModel>();
						notifyDataSetChanged();

						showPDialog();
						sp_orderby.setVisibility(View.GONE);
						sp_sortby.setVisibility(View.GONE);

						new BGTaskFullData().execute();

					}else {
						Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
					}

				}
			});

			return view;
		}

		/**
		 * Builds a brochure row with its name, sent and read dates, website check and read count.
		 * As in the group rows, each empty black prefix leaves only the white value visible.
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view==null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.raw_brochure_new, parent, false);
			}


			TextView tv_brochure_name=(TextView)view.findViewById(R.id.tv_brochure_name);
			TextView tv_sent_dt=(TextView)view.findViewById(R.id.tv_dt_sent);
			TextView tv_read_dt=(TextView)view.findViewById(R.id.tv_dt_read);
			TextView tv_tot_read=(TextView)view.findViewById(R.id.tv_tot_read);
			TextView tv_checked_wb=(TextView)view.findViewById(R.id.tv_wb_checked);


			String sdt="";
			String rdt="";
			String web="";
			String broname="";

			SpannableStringBuilder builderbr=new SpannableStringBuilder();

			SpannableString sdtSpannablez = new SpannableString(broname);
			sdtSpannablez.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, broname.length(), 0);
			builderbr.append(sdtSpannablez);

			String whitebr =_listCon.get(groupPosition).getBrochurelist().get(childPosition).getBrochurename() ;
			SpannableString whiteSpannablez= new SpannableString(whitebr);
			whiteSpannablez.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, whitebr.length(), 0);
			builderbr.append(whiteSpannablez);
			tv_brochure_name.setText(builderbr, TextView.BufferType.SPANNABLE);



			SpannableStringBuilder buildersdt=new SpannableStringBuilder();

			SpannableString sdtSpannableA = new SpannableString(sdt);
			sdtSpannableA.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, sdt.length(), 0);
			buildersdt.append(sdtSpannableA);

			String whitesdt =_listCon.get(groupPosition).getBrochurelist().get(childPosition).getSentdt() ;
			SpannableString whiteSpannableA= new SpannableString(whitesdt);
			whiteSpannableA.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, whitesdt.length(), 0);
			buildersdt.append(whiteSpannableA);
			tv_sent_dt.setText(buildersdt, TextView.BufferType.SPANNABLE);

			SpannableStringBuilder buildertdt=new SpannableStringBuilder();

			SpannableString sdtSpannable = new SpannableString(rdt);
			sdtSpannable.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, rdt.length(), 0);
			buildertdt.append(sdtSpannable);

			String whiterdt =_listCon.get(groupPosition).getBrochurelist().get(childPosition).getReaddt() ;

			// show only the date part of the read timestamp
			if (whiterdt!=null && whiterdt.length()>0 && whiterdt.contains(" ")) {
				// Only the text before the first space is kept, so a date followed by a time shows
				// just the date.
				String[] arr=whiterdt.split(" ");
				whiterdt=arr[0];
			}

			SpannableString whiteSpannable2= new SpannableString(whiterdt);
			whiteSpannable2.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, whiterdt.length(), 0);
			buildertdt.append(whiteSpannable2);
			tv_read_dt.setText(buildertdt, TextView.BufferType.SPANNABLE);



			SpannableStringBuilder builderwb=new SpannableStringBuilder();

			SpannableString swebSpannable = new SpannableString(web);
			swebSpannable.setSpan(new ForegroundColorSpan(android.graphics.Color.BLACK), 0, web.length(), 0);
			builderwb.append(swebSpannable);

			String webphn =_listCon.get(groupPosition).getBrochurelist().get(childPosition).getCheckedWb();

			SpannableString whiteSpannable4= new SpannableString(webphn);
			whiteSpannable4.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, webphn.length(), 0);
			builderwb.append(whiteSpannable4);
			tv_checked_wb.setText(builderwb, TextView.BufferType.SPANNABLE);



			// A read count above zero is green and zero or less is red. Text that is not a number,
			// such as an empty value, makes parseInt throw, and the fallback shows it in red after
			// a "Total Read: " label.
			try {
				if (Integer.parseInt(_listCon.get(groupPosition).getBrochurelist().get(childPosition).getTotread())>0) {
					String totr=""+_listCon.get(groupPosition).getBrochurelist().get(childPosition).getTotread();

					SpannableStringBuilder builderred=new SpannableStringBuilder();
					SpannableString redSpannableA = new SpannableString(totr);
					redSpannableA.setSpan(new ForegroundColorSpan(android.graphics.Color.GREEN), 0, totr.length(), 0);
					builderred.append(redSpannableA);

					tv_tot_read.setText(builderred, TextView.BufferType.SPANNABLE);
				}else {
					String totr=""+_listCon.get(groupPosition).getBrochurelist().get(childPosition).getTotread();

					SpannableStringBuilder builderred=new SpannableStringBuilder();
					SpannableString redSpannableA = new SpannableString(totr);
					redSpannableA.setSpan(new ForegroundColorSpan(android.graphics.Color.RED), 0, totr.length(), 0);
					builderred.append(redSpannableA);

					tv_tot_read.setText(builderred, TextView.BufferType.SPANNABLE);
				}
			} catch (Exception e) {
				String totr="Total Read: "+_listCon.get(groupPosition).getBrochurelist().get(childPosition).getTotread();

				SpannableStringBuilder builderred=new SpannableStringBuilder();
				SpannableString redSpannableA = new SpannableString(totr);
				redSpannableA.setSpan(new ForegroundColorSpan(android.graphics.Color.RED), 0, totr.length(), 0);
				builderred.append(redSpannableA);

				tv_tot_read.setText(builderred, TextView.BufferType.SPANNABLE);
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		/**
		 * performFiltering runs on a worker thread and always searches originalData;
		 * publishResults then swaps the fragment's _listCon on the UI thread.
		 */
		private class ItemFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String filterString = constraint.toString().toLowerCase();
				System.out.println("At filterString Text [" + filterString + "]");

				FilterResults results = new FilterResults();
				// An empty query returns the full original list, which is how clearing the search
				// box brings back every row.
				if (constraint != null && constraint.length() != 0) {

					ArrayList<ContactModel> nlist = new ArrayList<ContactModel>();

					List<ContactModel> list = originalData;

					int count = list.size();
					for (int i = 0; i < count; i++) {

						String filterName = list.get(i).getName().toLowerCase();

						// Only the first five brochure names take part in the search, and the
						// unused slots stay empty and never match a non-empty query. For example,
						// "pro" matches a contact whose third brochure is "Product Sheet".
						int childSize=originalData.get(i).getBrochurelist().size();
						String filterBrochure1="";
						String filterBrochure2="";
						String filterBrochure3="";
						String filterBrochure4="";
						String filterBrochure5="";

						// only the first five brochure names are searched
						if (childSize==1) {
							filterBrochure1=originalData.get(i).getBrochurelist().get(0).getBrochurename().toLowerCase();
						}else if (childSize==2) {
							filterBrochure1=originalData.get(i).getBrochurelist().get(0).getBrochurename().toLowerCase();
							filterBrochure2=originalData.get(i).getBrochurelist().get(1).getBrochurename().toLowerCase();

						}else if (childSize==3) {
							filterBrochure1=originalData.get(i).getBrochurelist().get(0).getBrochurename().toLowerCase();
							filterBrochure2=originalData.get(i).getBrochurelist().get(1).getBrochurename().toLowerCase();
							filterBrochure3=originalData.get(i).getBrochurelist().get(2).getBrochurename().toLowerCase();

						}else if (childSize==4) {
							filterBrochure1=originalData.get(i).getBrochurelist().get(0).getBrochurename().toLowerCase();
							filterBrochure2=originalData.get(i).getBrochurelist().get(1).getBrochurename().toLowerCase();
							filterBrochure3=originalData.get(i).getBrochurelist().get(2).getBrochurename().toLowerCase();
							filterBrochure4=originalData.get(i).getBrochurelist().get(3).getBrochurename().toLowerCase();


						}else if (childSize>=5) {
							filterBrochure1=originalData.get(i).getBrochurelist().get(0).getBrochurename().toLowerCase();
							filterBrochure2=originalData.get(i).getBrochurelist().get(1).getBrochurename().toLowerCase();
							filterBrochure3=originalData.get(i).getBrochurelist().get(2).getBrochurename().toLowerCase();
							filterBrochure4=originalData.get(i).getBrochurelist().get(3).getBrochurename().toLowerCase();
							filterBrochure5=originalData.get(i).getBrochurelist().get(4).getBrochurename().toLowerCase();
						}




						String filterNote = list.get(i).getSenderNote().toLowerCase();

						filterName=General.CheckNull(filterName);
						filterNote=General.CheckNull(filterNote);
						filterBrochure1=General.CheckNull(filterBrochure1);
						filterBrochure2=General.CheckNull(filterBrochure2);
						filterBrochure3=General.CheckNull(filterBrochure3);
						filterBrochure4=General.CheckNull(filterBrochure4);
						filterBrochure5=General.CheckNull(filterBrochure5);									

						// The match is a case-insensitive substring test against name, note and
						// brochure names; any one hit keeps the whole contact with all its
						// brochures.
						if (filterName.toLowerCase().contains(filterString)
								|| filterNote.toLowerCase().contains(filterString)
								|| filterBrochure1.toLowerCase().contains(filterString)
								|| filterBrochure2.toLowerCase().contains(filterString)
								|| filterBrochure3.toLowerCase().contains(filterString)
								|| filterBrochure4.toLowerCase().contains(filterString)
								|| filterBrochure5.toLowerCase().contains(filterString)
								) {
							nlist.add(originalData.get(i));
						}
					}
					results.values = nlist;
					results.count = nlist.size();


				} else {
					results.values = originalData;
					results.count = originalData.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Child clicks index _listCon, so after filtering they refer to the filtered rows
				// as displayed.
				_listCon = (ArrayList<ContactModel>) results.values;
				notifyDataSetChanged();
			}

		}



	}



	/**
	 * Sends the request that updates the server's message counter alongside SendMessageTask.
	 * progressDialog is never created, so no dialog is shown for this task.
	 */
	private class SendMessageReduceTask extends AsyncTask<String, Integer, String> { 
		private ProgressDialog progressDialog = null;
		private boolean timeout = false;
		String nmber;
		String message,msgformail;
		public SendMessageReduceTask(String phone, String msg) {
			this.nmber=phone;
			msgformail=msg;
			try {
				// Form encoding turns spaces into "+" and escapes other characters, so "Hi you"
				// becomes "Hi+you".
				message = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String response=null;
			try {
				// The length counts the encoded text: "Hi you" gives 6, and characters that need
				// escaping count as several.
				msgLength=message.trim().length();

				String URLGroup="http://"+General.URL+"/centraladmin/orderapi/sms_reduct_counter";
				XMLParser parser =new XMLParser(getActivity());
				General.isFrom="ReductCounter";
				response=parser.getXmlFromUrl(URLGroup);
			} catch (Exception e) {
				// Failures are only written to the log file, and the result is then null.
				MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At ReductCounter : ", ""+e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS","response ReductCounter "+result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onPostExecute(result);

		}
	}



	/**
	 * Sends the SMS through an HTTP gateway using a GET request. The sender id, recipient and
	 * already-encoded message are placed in the query string, and a blocking progress dialog is
	 * shown until the request ends.
	 */
	private class SendMessageTask extends AsyncTask<String, Integer, String> { 
		private ProgressDialog progressDialog = null;
		private boolean timeout = false;
		String nmber;
		String message,msgformail;
		public SendMessageTask(String phone, String msg) {
			this.nmber=phone;
			msgformail=msg;
			try {
				message = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			// strSmsId is read when the task runs, after ShowDialogSelection has set it. Sender id
			// and number go through Uri.encode, while the message was URL-encoded in the
			// constructor and is not encoded again.
			HttpGet httppost = new HttpGet("http://smsidea.co.in/SmsStatuswithId.aspx?mobile=5550100100%20&pass=YOUR_SMS_PASSWORD&senderid="+Uri.encode(strSmsId)+"&to="+Uri.encode(nmber)+"&msg="+message);

			// The logged URL hides the password but keeps the rest of the query.
			Log.e("url",
					"url is http://smsidea.co.in/SmsStatuswithId.aspx?mobile=5550100100%20&pass=****&senderid="
							+strSmsId+"&to="+nmber+"&msg="+message);

			try {
				// Network errors are printed, and the method returns null.
				HttpResponse response = httpclient.execute(httppost);
				if (response != null) {
					return EntityUtils.toString(response
							.getEntity());
				}
			} catch (SocketTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS","response "+result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only a gateway reply that starts with "1 SMS Sent" shows a success toast; a null
			// result or any other reply just closes the dialog without a message.
			if (result != null && result.startsWith("1 SMS Sent")) {
				Toast.makeText(getActivity(), "Message Sent Successfully", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);

		}
	}



	/**
	 * Asks the server to update the call counter for recordID after a call is placed, passing the
	 * record id to the parser. The raw reply is only logged.
	 */
	private class UpdateCallCounter extends AsyncTask<String, Integer, String> {

		String response="";
		SharedPreferences spSize = getActivity()
				.getSharedPreferences("setSize", Context.MODE_PRIVATE);
		String bsize = spSize.getString("brochureIds", null);

		SharedPreferences sp = getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE);
		String senderPhone=sp.getString("strPhone",null);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			xmlcategoryid=bsize;
		}

		@Override
		protected String doInBackground(String... params) {
			XMLParser parser =new XMLParser(getActivity(), recordID);

			General.isFrom="UpdateCallCounter";
			String URLGroup="http://"+General.URL+"/centraladmin/newxmlbrochure/update_call_counter";
			String xml=parser.getXmlFromUrl(URLGroup);
			return xml;

		}
		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS","UpdateCallCounter response "+result);
			super.onPostExecute(result);

		}
	}


	/**
	 * Saves a contact's next-call date on the server while a blocking progress dialog is shown.
	 * The record id and the formatted date are read from fields when the background step runs.
	 */
	private class UpdateNextcallTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog = null;
		private boolean timeout = false;
		String nmber;
		String message,msgformail;
		public UpdateNextcallTask() {

		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			String response=null;
			try {

				String URLGroup="http://"+General.URL+"/centraladmin/newxmlbrochure/update_next_call";
				// recordIDNextCall and strNextCall were set by the date picker listener that
				// started this task.
				XMLParser parser =new XMLParser(getActivity(),recordIDNextCall,strNextCall);

				General.isFrom="UpdateNextCall";
				response=parser.getXmlFromUrl(URLGroup);
			} catch (Exception e) {
				MyApplication.writeToFile(MyApplication.getLogFilePath(),"Exception At ReductCounter : ", ""+e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply is only logged; the list already shows the new date because the listener
			// updated the model first.
			Log.e("MMOS","response updatll next call "+result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}


			super.onPostExecute(result);

		}
	}


}
