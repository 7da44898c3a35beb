/*
 * Shows a form for entering a contact, fills its brochure list and multi-select group spinner from
 * server XML, and posts the contact with the chosen brochures and groups. Categories load first,
 * and their completion starts the group load; lists already held in catList and gList are reused
 * without a request. Sending validates the form, reads values from the "settings" and "setSize"
 * preferences, runs SendContact in the background, turns the returned brochure names and links
 * into a message with makeFormat, and offers a dialog to deliver it by gateway, mail, SMS app or
 * clipboard. Tapping the right-hand icon of the name or phone field loads contacts or recent calls
 * off the main thread and shows a pick list that fills both fields. The str fields are shared
 * state: isDataValid or a picker writes them, and the tasks and send actions read them later.
 */
package com.ixtator.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtator.MainActivity;
import com.ixtator.R;
import com.ixtator.adapter.CallAdapter;
import com.ixtator.adapter.CategoryAdapter;
import com.ixtator.adapter.PhoneAdapter;
import com.ixtator.interfaces.WebInterfaceComplete;
import com.ixtator.models.CategoryModel;
import com.ixtator.models.GroupsModel;
import com.ixtator.models.RecentCallModel;
import com.ixtator.utility.General;
import com.ixtator.utility.MultiSelectionSpinner;
import com.ixtator.utility.MyApplication;
import com.ixtator.utility.PhoneContact;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SendFragment extends Fragment implements View.OnClickListener {

	/**
	 * Form inputs; isDataValid copies their text into the matching str fields before anything is
	 * sent.
	 */
	private EditText edtcompname, edtmail, edtname, edtcity, edtno, edtnote;
	EditText edt_date;
	private RadioButton rd_btnGenral, rd_btnImp;
	private RadioGroup rd_grp;

	/**
	 * Text of the date field after General.CheckNull, set in isDataValid and handed to XMLParser
	 * with the contact.
	 */
	String strNextCallDate;
	/**
	 * grpId holds the first group's id after loading, then the comma-joined ids of the selected
	 * groups after validation; strImp is "1" for general and "2" for important.
	 */
	private String grpId, strName, strPhone, strEmail, strCity, strCompName,
			strImp, strNote;
	private ListView lv_brochure;
	/**
	 * Filled by getCallDetails on a background thread and read by ShowDialogRecentCalls once that
	 * task finishes.
	 */
	ArrayList<RecentCallModel> callList;
	/**
	 * Dialog built by ShowDialogPhones, kept here so its list click handler can dismiss it.
	 */
	AlertDialog alert;
	CategoryAdapter catAdapter;
	CallAdapter callAdapter;
	/**
	 * Categories from the server; position i here matches row i of the brochure list and
	 * CategoryAdapter.selectedState[i].
	 */
	public ArrayList<CategoryModel> catList;
	/**
	 * Groups from the server; spinner positions index straight into this list, so its order must
	 * match grpList.
	 */
	public ArrayList<GroupsModel> gList;
	/**
	 * Group names in gList order, the items shown by the spinner.
	 */
	ArrayList<String> grpList;
	ArrayList<PhoneContact> phoneableContacts;
	PhoneAdapter phoneAdapter;
	private RelativeLayout rl_send;
	ProgressBar pbar;
	/**
	 * Sender ID from settings; also the mail subject, the first delivery option's label and a
	 * gateway parameter.
	 */
	String strSmsId;
	MyApplication appStorage;

	private MultiSelectionSpinner sp_grp;

	/**
	 * Request code matched in onActivityResult for a contact returned by the system picker.
	 */
	static final int PICK_CONTACT = 5;

	/**
	 * Filters the contact list in the phone dialog as the user types in its search box;
	 * ShowDialogPhones creates phoneAdapter before attaching this watcher, so the adapter exists
	 * when it fires.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			phoneAdapter.getFilter().filter(s);
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_send,container, false);
		// The cast succeeds only when the app's Application class is MyApplication.
		appStorage = (MyApplication) getActivity().getApplicationContext();
		// Failures in setup are written to the log file instead of crashing, so the view is still
		// returned.
		try {
			LoadUiElements(rootView);
		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),
					"Exception At LoadUiElements : ", "" + e.getMessage());
		}
		// Needs pbar and lv_brochure from LoadUiElements; if that step failed, this throws too and
		// is logged the same way.
		try {
			getCategoriesData();
		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),
					"Exception At getCategoriesData : ", "" + e.getMessage());
		}
		
		
		// With Locale.US the month name stays English on any device; day 5 of month index 2
		// formats as "05-Mar-" followed by the four-digit year.
		dateFormatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

		Calendar newCalendar = Calendar.getInstance();
		// The picker opens on today's date; monthOfYear arrives zero-based as Calendar.set
		// expects, and the formatted result goes into edt_date, which isDataValid reads later.
		fromDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				edt_date.setText(dateFormatter.format(newDate.getTime()));
			}

		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

		
		return rootView;

	}

	/**
	 * Uses held categories when present and moves straight on to groups; otherwise starts
	 * GetCategoriesTask only when online, and its onPostExecute calls setCategoriesData, which in
	 * turn loads groups. Offline with nothing held, nothing loads.
	 */
	private void getCategoriesData() {
		if (catList != null && catList.size() > 0) {
			pbar.setVisibility(View.GONE); 
			setData(catList);
			getGroupsData();
		} else if (General.isOnline(getActivity())) {
			
			pbar.setVisibility(View.VISIBLE);
			new GetCategoriesTask().execute();
		}
	}

	/**
	 * Runs on the main thread after GetCategoriesTask, and chains into the group load so groups
	 * always follow categories.
	 */
	private void setCategoriesData() {
		pbar.setVisibility(View.GONE);
		setData(catList);
		getGroupsData();
	}

	/**
	 * Same pattern as getCategoriesData: reuse gList if it has items, otherwise fetch when online;
	 * GetGroupsTask then calls setDataGroup.
	 */
	private void getGroupsData() {
		if (gList != null && gList.size() > 0) {
			pbar.setVisibility(View.GONE); 
			setDataGroup(gList);
		} else if (General.isOnline(getActivity())) {
			pbar.setVisibility(View.VISIBLE);
			new GetGroupsTask().execute();
		}
	}

	/**
	 * Builds the spinner items in gList2 order and preselects the first group, setting grpId to
	 * its id; with an empty list the spinner keeps its previous items and grpId is unchanged.
	 */
	private void setDataGroup(ArrayList<GroupsModel> gList2) {
		 
		grpList = new ArrayList<String>();
		pbar.setVisibility(View.GONE);
		for (int j = 0; j < gList2.size(); j++) {
			grpList.add("" + gList2.get(j).getName());
		}
		if (grpList.size() > 0) {
			sp_grp.setItems(grpList);
			sp_grp.setSelection(0);
			grpId = gList2.get(0).getId();
		}
		
		
		
	}

	/**
	 * Finds every view by id, tints backgrounds and wires the listeners; it must run before any
	 * method that touches these fields.
	 */
	private void LoadUiElements(View rootView) {

		edtcity = (EditText) rootView.findViewById(R.id.edt_city);
		edtname = (EditText) rootView.findViewById(R.id.edt_name);
		edtmail = (EditText) rootView.findViewById(R.id.edt_email);
		edtno = (EditText) rootView.findViewById(R.id.edt_phone);
		edtcompname = (EditText) rootView.findViewById(R.id.edt_cmpnyName);
		edtnote = (EditText) rootView.findViewById(R.id.edt_note);
		rl_send = (RelativeLayout) rootView.findViewById(R.id.rl_bottom);

		rd_grp = (RadioGroup) rootView.findViewById(R.id.rdGroup);
		rd_btnGenral = (RadioButton) rootView.findViewById(R.id.rd_btn_general);
		rd_btnImp = (RadioButton) rootView.findViewById(R.id.rd_btn_imp);
		lv_brochure = (ListView) rootView.findViewById(R.id.lv_brochure);
		sp_grp = (MultiSelectionSpinner) rootView.findViewById(R.id.sp_grp);
		pbar=(ProgressBar) rootView.findViewById(R.id.pbar);
		edt_date=(EditText) rootView.findViewById(R.id.edt_next_phone);
		rl_send.setOnClickListener(this);

		edtcity.getBackground()
				.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		edtname.getBackground()
				.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		edtmail.getBackground()
				.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		edtno.getBackground().setColorFilter(Color.WHITE,
				PorterDuff.Mode.SRC_IN);
		edtcompname
				.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// Default importance matches the general radio button; the listener below switches strImp
		// between "1" and "2".
		strImp = "1";

		rd_grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rd_btn_general) {
					strImp = "1";
				} else if (checkedId == R.id.rd_btn_imp) {
					strImp = "2";
				}
			}
		});
		sp_grp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes gList directly, relying on the spinner items having been
				// built from gList in the same order.
				grpId = gList.get(position).getId();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sp_grp.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		// Stops the scrolling parent from taking the touch so the brochure list can be scrolled;
		// returning false leaves normal handling to the list.
		lv_brochure.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		edtname.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getCompoundDrawables returns left, top, right and bottom in that order, so index
				// 2 is the right-hand icon.
				final int DRAWABLE_RIGHT = 2;

				// A release counts as an icon tap when its raw X is at least the field's right
				// edge minus the icon width; with right edge 1000 and icon width 60, X from 940
				// upward qualifies.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// tap on the right drawable opens the contact picker
					if (event.getRawX() >= (edtname.getRight() - edtname
							.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds()
							.width())) {
						// Name, number and their stored values are cleared before loading, so
						// closing the picker without a choice leaves both empty.
						edtname.setText("");
						edtno.setText("");
						strName = "";
						strPhone = "";
						new getContactLstTask().execute();
						// Returning true consumes the release so the EditText does not handle it
						// as an ordinary tap.
						return true;
					}

				}
				return false;
			}

		});
		edtno.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// tap on the right drawable opens the recent calls list
					if (event.getRawX() >= (edtno.getRight() - edtno
							.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds()
							.width())) {
						// Unlike the name icon, this keeps the current name and number until a
						// call is picked.
						new getRecentCallsTask().execute();
						return true;
					}

				}
				return false;

			}
		});
		
		 // The date field opens the picker through onClick.
		 edt_date.setOnClickListener(this); 
		 
	}

	@Override
	public void onClick(View v) {
		// Sending needs passing validation and a network connection; isDataValid shows its own
		// toasts for each failure.
		if (v == rl_send) {
			if (isDataValid()) {
				if (General.isOnline(getActivity())) {
					new SendContact().execute();
				} else {
					General.ShowToast(getActivity(), "No internet connection");
				}
			}
		} 
		else if (v == edt_date)
		{
			fromDatePickerDialog.show();
		}
	}

	/**
	 * Copies every field into its str member, reads the sender ID and description from settings,
	 * joins the chosen group and brochure ids, and stores the brochure ids for SendContact. A
	 * missing description returns false at once; after that, no brochure, empty phone, empty name
	 * or no sender ID each make the result false, and with no brochure and an empty phone two
	 * toasts appear.
	 */
	private boolean isDataValid() {
		boolean isvalid = false;
		strName = edtname.getText().toString();
		strCity = edtcity.getText().toString();
		strCompName = edtcompname.getText().toString();
		strEmail = edtmail.getText().toString();
		strNote = edtnote.getText().toString();
		strPhone = edtno.getText().toString();
		SharedPreferences spSize = getActivity().getSharedPreferences("setSize",
				getActivity().MODE_PRIVATE);
		SharedPreferences.Editor editor = spSize.edit();
		SharedPreferences pref = getActivity().getSharedPreferences("settings",
				getActivity().MODE_PRIVATE);
		strSmsId = pref.getString("strSmsId", null);
		String strDesc = pref.getString("strDesc1", null);
		if (strDesc == null || strDesc.length() == 0) {
			General.ShowToast(getActivity(), "Please Set Description from setting");
			return isvalid;
		}
		// Each selected index maps into gList; indices 0 and 2 with ids "4" and "9" give grpId
		// "4,9". When the spinner returns null, grpId keeps the value from loading or the item
		// listener.
		List<Integer> gId = sp_grp.getSelectedIndicies();
		String gidTemp = "";
		if (gId != null) {
			for (int i = 0; i < gId.size(); i++) {
				if (gidTemp.length() == 0) {
					gidTemp = gList.get(gId.get(i).intValue()).getId();
				} else {
					gidTemp = gidTemp + ","
							+ gList.get(gId.get(i).intValue()).getId();
				}
			}
			grpId = gidTemp;
			Log.e("grpId", "" + grpId);
		}
		String cId = "";
		// Relies on CategoryAdapter.selectedState being indexed like catList; flags true, false,
		// true over ids "1", "2", "3" give "1,3".
		for (int i = 0; i < catList.size(); i++) {
			if (CategoryAdapter.selectedState[i]) {
				if (cId.length() == 0) {
					cId = catList.get(i).getId();
				} else {
					cId = cId + "," + catList.get(i).getId();
				}
			}
		}

		// Saved even when empty; SendContact reads it back from "setSize" in its field
		// initializers, so this commit must happen before new SendContact() is built.
		editor.putString("brochureIds", cId);
		editor.commit();
		if (cId != null && cId.length() > 0) {
			isvalid = true;
		} else {
			General.ShowToast(getActivity(), "Please select Brochure");
			isvalid = false;
		}
		
		
		// The next call date is optional; whatever CheckNull returns is sent as is.
		strNextCallDate  =  edt_date.getText().toString();
		strNextCallDate  = General.CheckNull(strNextCallDate);

		// These checks run after the brochure check and can turn a true result false; only the
		// first failing one of the three shows a toast.
		if (General.CheckNull(strPhone).length() <= 0) {
			General.ShowToast(getActivity(), "Please Enter Phone");
			isvalid = false;
		} else if (General.CheckNull(strName).length() <= 0) {
			General.ShowToast(getActivity(), "Please Enter Name");
			isvalid = false;
		} else if (strSmsId == null) {
			General.ShowToast(getActivity(), "Please Set SMS ID");
			isvalid = false;
		}

		return isvalid;

	}

	/**
	 * Binds a fresh CategoryAdapter to the brochure list, then fixes the list height so every row
	 * shows inside the scrolling form.
	 */
	private void setData(ArrayList<CategoryModel> catList) {
		pbar.setVisibility(View.GONE);
		catAdapter = new CategoryAdapter(getActivity(), catList);
		lv_brochure.setAdapter(catAdapter);
		setListViewHeightBasedOnChildren(lv_brochure);

	}

	/**
	 * Measures each row produced by the adapter and sets the list height to their sum plus the
	 * dividers between them; three rows of 80 px with a 2 px divider give 240 + 4 = 244. Returns
	 * quietly when there is no adapter or any step throws.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return;
			}

			// An UNSPECIFIED spec lets each row report its natural height; before the list is laid
			// out its width may still be 0.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
					View.MeasureSpec.UNSPECIFIED);

			int totalHeight = 0;
			View view = null;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// The previous row view is passed back as convertView, so the adapter can reuse
				// one view instead of inflating a view per row.
				view = listAdapter.getView(i, view, listView);
				// Only the first row gets layout params; a reused view keeps them for later rows.
				if (i == 0) {
					view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

			listView.setLayoutParams(params);

		} catch (Exception e) {
		}

	}

	/**
	 * Builds the outgoing text: optional greeting with the contact name, description 1, the
	 * brochure text, then description 2, joined by blank lines. With greeting "Hi", name "N",
	 * description 1 "See:", response "B\nL" and description 2 "Thanks" the result is "Hi N,
	 * \n\nSee:\n\nB\nL\n\nThanks". Returns empty when no sender ID is set.
	 */
	public String makeFormat(String response) {
		SharedPreferences pref = getActivity().getSharedPreferences("settings",
				getActivity().MODE_PRIVATE);
		String finalMsg = "";
		if (pref != null) {
			// Also refreshes strSmsId, which ShowDialogSelection and the delivery actions read
			// next.
			strSmsId = pref.getString("strSmsId", null);
			
			if (strSmsId != null && strSmsId.length() > 0) {
			String strDesc1 = pref.getString("strDesc1", null);

			String strDesc2 = pref.getString("strDesc2", null);

			String strHi = pref.getString("strHi", null);

			

				if (strHi != null && strHi.length() > 0) {
					finalMsg = strHi + " " + strName + ", \n\n";
				}
				// The brochure text appears only when description 1 exists; an empty description 1
				// still adds its separators.
				if (strDesc1 != null) {
					finalMsg = finalMsg + strDesc1 + "\n\n" + response + "\n\n";
				}
				
                if (strDesc2 != null && strDesc2.length() > 0) {
					finalMsg = finalMsg + strDesc2;
                }
			} else {
				finalMsg = "";
			}
		}
		return finalMsg;
	}

	/**
	 * Offers four delivery choices as checkboxes; checking a box runs its action at once and
	 * unchecking does nothing. Close dismisses the dialog and clears the form. strSmsId must be
	 * non-null here because the first label upper-cases it.
	 */
	public void ShowDialogSelection(final String strFinalRes) {

		final String items[] = new String[] { "WITH " + strSmsId.toUpperCase(),
				"TO MAIL", "VIA SMS", "COPY PASTE" };

		// All boxes start unchecked, so unchecking and checking a box again repeats its action.
		final boolean itemsDesFlag[] = new boolean[items.length];
		itemsDesFlag[0] = false;
		itemsDesFlag[1] = false;
		itemsDesFlag[2] = false;
		itemsDesFlag[3] = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Send Using...");
		builder.setMultiChoiceItems(items, itemsDesFlag,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							DoAction(items[which], which, strFinalRes);
						}
					}
				});
		builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dia, int arg1) {
				dia.dismiss();
				clearAll();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Clears only the text inputs; the date, importance choice, group and brochure selections and
	 * the str members keep their values.
	 */
	protected void clearAll() {
		edtcity.setText("");
		edtcompname.setText("");
		edtmail.setText("");
		edtname.setText("");
		edtno.setText("");
		edtnote.setText("");
	}

	/**
	 * Dispatches by position in the items array of ShowDialogSelection: 0 sends through the
	 * gateway, 1 by mail, 2 through the SMS app, 3 to the clipboard; the label argument is not
	 * used.
	 */
	protected void DoAction(String string, int item, String strFinalRes) {
		if (item == 1) {
			sendMail(strEmail, strFinalRes);
		} else if (item == 0) {
			new SendMessageTask(strPhone, strFinalRes).execute("");
		} else if (item == 2) {
			sendSmsViaphone(strPhone, strFinalRes);
		} else if (item == 3) {
			CopyToClip(strFinalRes);
			General.ShowToast(getActivity(), "Copied To Clipboard");
		}

	}

	/**
	 * Opens a chooser of mail apps addressed to the contact's email, with the sender ID as subject
	 * and the message as body; a toast appears when no app can take it.
	 */
	protected void sendMail(String mail, String msg) {

		Log.i("Send email", "");
		String[] TO = { mail };

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSmsId);
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

		// This type replaces text/plain, so the chooser lists apps that accept mail messages.
		emailIntent.setType("message/rfc822");
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			Log.i("Finished sending email...", "");
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(),
					"There is no email client installed.", Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Uses the older text ClipboardManager below Honeycomb and ClipData from Honeycomb on; the
	 * suppressions cover the newer API and the deprecated class.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void CopyToClip(String msg) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity()
					.getSystemService(getActivity().CLIPBOARD_SERVICE);
			clipboard.setText(msg);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(getActivity().CLIPBOARD_SERVICE);
			ClipData clip = ClipData
					.newPlainText("Brochure Link", msg);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Opens the default messaging app on the contact's number with the text prefilled; the user
	 * sends it from there.
	 */
	private void sendSmsViaphone(String nmber, String msg) {
		Uri uri = Uri.parse("smsto:" + nmber);

		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", msg);
		startActivity(it);

	}

	/**
	 * Posts the contact to the server and gathers brochure names and links from the reply. Its
	 * field initializers read preferences when the task object is created, so isDataValid must
	 * have committed brochureIds first.
	 */
	public class SendContact extends AsyncTask<Void, Integer, String> {
		ProgressDialog progressDialog = null;
		SharedPreferences sp = getActivity().getSharedPreferences("settings",
				getActivity().MODE_PRIVATE);

		/**
		 * The sender's own phone and email from settings, passed to XMLParser alongside the
		 * contact.
		 */
		String p = sp.getString("strPhone", null);
		String m = sp.getString("strEmail", null);
		SharedPreferences spSize = getActivity().getSharedPreferences("setSize",
				getActivity().MODE_PRIVATE);
		String bsize = spSize.getString("brochureIds", null);

		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An empty response, from a reply without url elements or a failed parse, counts as a
			// failed send.
			if (response.length() > 0) {

				// Marks a completed send in a static flag on MainActivity.
				MainActivity.isSent = true;
				String strFinalRes = makeFormat(response);
				ShowDialogSelection(strFinalRes);
				Log.e("final result is ", "" + strFinalRes);
			} else {
				Toast.makeText(getActivity(), "Could not send Detail",Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// Every value goes in through the constructor before getXmlFromUrl is called.
			XMLParser parser = new XMLParser(bsize, strName, strPhone,
					strEmail, p, m, strNote, grpId, strImp, strCity,
					strCompName,strNextCallDate);

			// General.isFrom is a static tag set before each request; each of the three server
			// tasks sets it.
			General.isFrom = "SendContact";
			String URLGroup = "http://" + General.URL
					+ "/centraladmin/newxmlbrochure/add_contact/";
			String xml = parser.getXmlFromUrl(URLGroup);
			Log.e("casa", "data for save is" + xml);
			try {
				// Escapes ampersands so bare ones, such as those in link query strings, parse as
				// text instead of breaking the document.
				xml = xml.replace("&", "&amp;");

				Document doc = parser.getDomElement(xml); // getting DOM element

				doc.getDocumentElement().normalize();
				NodeList nl = doc.getElementsByTagName("url");

				// Each url element adds its name and link on two lines, with a blank line between
				// entries; two elements give "A\nL1\n\nB\nL2".
				for (int i = 0; i < nl.getLength(); i++) {

					Element e1 = (Element) nl.item(i);

					if (response.length() == 0) {
						String bname = parser.getValue(e1, "brochurename");
						String link = parser.getValue(e1, "link");
						response = bname + "\n" + link;
					} else {
						String bname = parser.getValue(e1, "brochurename");
						String link = parser.getValue(e1, "link");
						response = response + "\n\n" + bname + "\n" + link;
					}

					Log.e("response", "resposen " + response);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}
	}

	/**
	 * Fetches the category XML and fills catList with one model per category element;
	 * onPostExecute hands the list to setCategoriesData on the main thread. The returned string is
	 * always empty.
	 */
	public class GetCategoriesTask extends AsyncTask<Void, Integer, String> {
		WebInterfaceComplete webTaskComplete;

		String response = "";

		public GetCategoriesTask() {
		}

		@Override
		protected String doInBackground(Void... params) {
			XMLParser parser = new XMLParser(getActivity());
			General.isFrom = "getCategory";

			String URLCat = "http://" + General.URL
					+ "/centraladmin/newxmlbrochure/get_xml_category";
			String xml = parser.getXmlFromUrl(URLCat);
			Log.e("casa", "data for cat is" + xml);
			// catList is replaced before parsing, so a failed parse leaves the categories read so
			// far, possibly none, and the list shows only those.
			catList = new ArrayList<CategoryModel>();
			try {
				xml = xml.replace("&", "&amp;");

				Document doc = parser.getDomElement(xml); // getting DOM element

				doc.getDocumentElement().normalize();
				NodeList nl = doc.getElementsByTagName("category");

				for (int i = 0; i < nl.getLength(); i++) {

					Element e1 = (Element) nl.item(i);
					CategoryModel cmodel = new CategoryModel();
					cmodel.setId("" + parser.getValue(e1, "id"));
					cmodel.setName("" + parser.getValue(e1, "name"));
					cmodel.setUrl("" + parser.getValue(e1, "url"));
					cmodel.setActive("" + parser.getValue(e1, "active"));
					catList.add(cmodel);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setCategoriesData();
		}
	}

	/**
	 * Fetches address-book groups: each element child of the root gives its id attribute as id and
	 * its trimmed text as name, and onPostExecute passes gList to setDataGroup.
	 */
	public class GetGroupsTask extends AsyncTask<Void, Integer, String> {
		WebInterfaceComplete webTaskComplete;

		String response = "";

		public GetGroupsTask() {
		}

		@Override
		protected String doInBackground(Void... params) {
			XMLParser parser = new XMLParser(getActivity());
			General.isFrom = "getCategory";

			String URLCat = "http://" + General.URL
					+ "/centraladmin/newxmlbrochure/get_all_addressboook_group";
			String xml = parser.getXmlFromUrl(URLCat);
			Log.e("casa", "data for cat is" + xml);
			// Replaced before parsing, so a failure keeps only the groups read before it.
			gList = new ArrayList<GroupsModel>();
			try {
				xml = xml.replace("&", "&amp;");

				Document doc = parser.getDomElement(xml); // getting DOM element

				doc.getDocumentElement().normalize();
				NodeList nl = doc.getDocumentElement().getChildNodes();

				for (int i = 0; i < nl.getLength(); i++) {
					Node node = nl.item(i);

					if (node instanceof Element) {
						// An element without an id attribute throws here; the catch ends parsing
						// with the groups collected so far.
						String id = node.getAttributes().getNamedItem("id")
								.getNodeValue();
						String content = node.getTextContent().trim();
						GroupsModel gmodel = new GroupsModel();
						gmodel.setId("" + id);
						gmodel.setName("" + content);
						gList.add(gmodel);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setDataGroup(gList);
		}
	}

	/**
	 * Handles a contact returned by the system picker: reads its id and display name and, when it
	 * has one, the first phone number, then fills both fields.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == getActivity().RESULT_OK && data != null) {

				Uri contactData = data.getData();
				@SuppressWarnings("deprecation")
				Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {

					String id = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// HAS_PHONE_NUMBER comes back as the string "1" when the contact has a number;
					// only the first row of the phone query is read.
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getActivity().getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
										null, null);
						phones.moveToFirst();
						strPhone = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						System.out.println("number is:" + strPhone);
						phones.close();
					}
					strName = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// When the contact has no number, strPhone keeps its earlier value and the
					// number field is left alone.
					if (strPhone != null && strPhone.length() > 0) {
						setPhoneNumber(strPhone);
					}
					if (strName != null && strName.length() > 0) {
						edtname.setText(strName);
					}

				}

			}
			break;

		}

	}

	/**
	 * Removes spaces, dashes and plus signs, then one leading zero, then a leading 91 when more
	 * than ten digits remain; "+91 12345-67890" becomes "911234567890" and then "1234567890". An
	 * empty result leaves the field unchanged.
	 */
	private void setPhoneNumber(String strPhone2) {
		strPhone = strPhone2.replace(" ", "");
		strPhone = strPhone.replace("-", "").replace("+", "");
		strPhone = strPhone.replace("+", "");

		if (strPhone.length() > 0) {
			if (strPhone.startsWith("+")) {

				strPhone = strPhone.substring(1, strPhone.length());
			}
			if (strPhone.startsWith("0")) {

				strPhone = strPhone.substring(1, strPhone.length());
			}
			if (strPhone.startsWith("91") && strPhone.length() > 10) {
				strPhone = strPhone.substring(2, strPhone.length());
			}
			edtno.setText(strPhone);
		}
	}

	/**
	 * Shows callList in a dialog; picking a row copies its name and number into the fields, the
	 * number normalised by setPhoneNumber, and failures are written to the log file.
	 */
	public void ShowDialogRecentCalls() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle("Recent Call List");
			callAdapter = new CallAdapter(getActivity(), callList);

			builder.setAdapter(callAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {

						strName = callList.get(which).getName();

						strPhone = callList.get(which).getPhone();

						strName = General.CheckNull(strName);

						edtname.setText("" + strName);

						strPhone = General.CheckNull(strPhone);

						setPhoneNumber(strPhone);

					} catch (Exception e) {
						MyApplication.writeToFile(MyApplication.getLogFilePath(),
								"Crash At Showing call list : ", ""
										+ e.getMessage());
					}

					dialog.dismiss();
				}
			});

			builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dia, int arg1) {
					dia.dismiss();

				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),
					"Crash At Showing call list : ", "" + e.getMessage());
		}

	}

	/**
	 * Shows phoneableContacts in a searchable list; the dialog is stored in alert so the item
	 * click can dismiss it before filling the fields.
	 */
	public void ShowDialogPhones() {
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Phone Number");
			View myView = LayoutInflater.from(getActivity()).inflate(R.layout.phnlistview, null);
			builder.setView(myView);
			phoneAdapter = new PhoneAdapter(getActivity(), phoneableContacts);
			ListView list = (ListView) myView.findViewById(R.id.List);
			EditText filterText = (EditText) myView.findViewById(R.id.EditBox);
			filterText.addTextChangedListener(filterTextWatcher);
			list.setAdapter(phoneAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					try {
						alert.dismiss();

						strName = phoneAdapter.getContact(position).getName();

						strPhone = phoneAdapter.getContact(position).getPhone();

						strName = General.CheckNull(strName);

						edtname.setText("" + strName);

						strPhone = General.CheckNull(strPhone);

						setPhoneNumber(strPhone);

					} catch (Exception e) {
						MyApplication.writeToFile(MyApplication.getLogFilePath(),
								"Crash At Showing call list : ", ""
										+ e.getMessage());
					}
				}
			});
			
			builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dia, int arg1) {
					dia.dismiss();

				}
			});
			
			alert = builder.create();
			alert.show();

		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),
					"Crash At Showing call list : ", "" + e.getMessage());
		}

	}

	/**
	 * Loads contacts off the main thread behind a non-cancellable progress dialog, then shows the
	 * picker; a load failure is logged and the picker still opens.
	 */
	private class getContactLstTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;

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

			try {
				getPhoneDetails();
			} catch (Exception e) {
				MyApplication.writeToFile(MyApplication.getLogFilePath(),
						"Crash At Getting call details : ", "" + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			ShowDialogPhones();
			super.onPostExecute(result);
		}

	}

	/**
	 * Loads the call log off the main thread behind a non-cancellable progress dialog, then shows
	 * the recent calls dialog even if loading failed.
	 */
	private class getRecentCallsTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;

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

			try {
				getCallDetails();
			} catch (Exception e) {
				MyApplication.writeToFile(MyApplication.getLogFilePath(),
						"Crash At Getting call details : ", "" + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			ShowDialogRecentCalls();
			super.onPostExecute(result);
		}

	}

	// call log
	private String getCallDetails() {

		// Reads the call log newest first and keeps up to 20 outgoing, incoming or missed calls
		// that have a number; other types are skipped without counting. The returned string is
		// only a header.
		StringBuffer sb = new StringBuffer();
		String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
		@SuppressWarnings("deprecation")
		Cursor managedCursor = getActivity().managedQuery(
				CallLog.Calls.CONTENT_URI, null, null, null, strOrder);
		int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
		int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
		int cacheName = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

		sb.append("Call Details :");

		callList = new ArrayList<RecentCallModel>();
		int count = 0;

		while (managedCursor.moveToNext() && count < 20) {

			String phNumber = managedCursor.getString(number);
			String phName = "";
			if (cacheName != 0) {
				phName = managedCursor.getString(cacheName);
			}
			String callType = managedCursor.getString(type);
			String dir = null;
			int dircode = Integer.parseInt(callType);
			RecentCallModel callModel = new RecentCallModel();

			switch (dircode) {
			case CallLog.Calls.OUTGOING_TYPE:
				dir = "OUTGOING";
				break;

			case CallLog.Calls.INCOMING_TYPE:
				dir = "INCOMING";
				break;

			case CallLog.Calls.MISSED_TYPE:
				dir = "MISSED";
				break;
			}

			if (dir != null && phNumber != null) {
				callModel.setType(dir);
				callModel.setPhone("" + phNumber);

				// Cached names that are empty or the text "null" become an empty name.
				if (phName != null && phName.length() > 0
						&& !phName.equalsIgnoreCase("null")) {
					callModel.setName(phName);
				} else {
					callModel.setName("");
				}
				count++;
				callList.add(callModel);
			}
		}
		managedCursor.close();
		return sb.toString();

	}

	// contacts
	private void getPhoneDetails() {

		// Runs on the background thread of getContactLstTask; ShowDialogPhones reads the result
		// afterwards.
		phoneableContacts = PhoneContact.fetch(getActivity());

	}

	/**
	 * Both are set in onCreateView; the picker callback formats chosen dates with dateFormatter.
	 */
	private SimpleDateFormat dateFormatter;
    private DatePickerDialog fromDatePickerDialog;
	
	
	/**
	 * Sends the message through an HTTP gateway by GET, with sender ID, number and encoded text as
	 * query parameters. A reply starting with "1 SMS Sent" shows a success toast; any other reply
	 * shows nothing.
	 */
	private class SendMessageTask extends AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog;
		private boolean timeout = false;
		String nmber, msgformail, message;

		public SendMessageTask(String phone, String msg) {
			nmber = phone;
			msgformail = msg;
			try {
				// Form encoding in UTF-8 turns spaces into "+" and newlines into "%0A", so the
				// multi-line text fits in one query parameter.
				message = URLEncoder.encode(msg,"UTF-8");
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
			HttpGet httppost = new HttpGet("http://smsidea.co.in/SmsStatuswithId.aspx?mobile=YOUR_MOBILE%20&pass=YOUR_PASSWORD&senderid="+Uri.encode(strSmsId)+"&to="+Uri.encode(nmber)+"&msg="+message); 
			// Logs the request with the account values masked.
			Log.e("url","url is http://smsidea.co.in/SmsStatuswithId.aspx?mobile=***%20&pass=***&senderid="+strSmsId+"&to="+nmber+"&msg="+message);
			try {
				HttpResponse response = httpclient.execute(httppost);

				if (response != null) {
					return EntityUtils.toString(response.getEntity());
				}

			}

			catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			Log.e("MMOS", "response " + result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only the reply prefix is checked; a null result from a failed request just closes
			// the progress dialog.
			if (result != null && result.startsWith("1 SMS Sent")) {
				Toast.makeText(getActivity(), "Message Sent Successfully",Toast.LENGTH_SHORT).show();
			} 
			super.onPostExecute(result);
		}
	}

	
}
