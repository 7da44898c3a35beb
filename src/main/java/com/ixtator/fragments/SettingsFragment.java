/*
 * Edits the SMS message parts stored in the settings preferences and can refill several of them
 * from the server. The form is loaded from preferences when the view is built and saved back when
 * the bottom bar is tapped. The sync button reads stored credentials from the Login preferences
 * and posts them in LoginTask. A successful reply is written into the same settings keys and the
 * form is reloaded from them, so both paths meet in the preferences rather than in the fields.
 */
package com.ixtator.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtator.R;
import com.ixtator.utility.General;
import com.ixtator.utility.MyApplication;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private EditText edtPhn;
	private EditText edtEmail;
	private EditText edtsmsId;
	private EditText edtHi;
	private EditText edtDesc1;
	private EditText edtDesc2;
	private EditText edtBrochure;
	private EditText edtLoc;
	private EditText edtRegards;
	SharedPreferences sp;
	private String url;
	private RelativeLayout rl_bottom;
	private String mail;
	private String pwd;
	private String comp_id = "";
	private SharedPreferences pref;
	SharedPreferences.Editor editor;
	Button btn_sync;
	private String strSmsId;
	private String strPhone;
	private String strEmail;
	private String strHi;
	private String strDesc1;
	private String strDesc2;
	private String strBrochure;
	private String strLoc;
	private String strRegards;
	private EditText edt_desc3;
	private String strDesc3;
	MyApplication appStorage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		// The application context is cast to MyApplication, so the app must run with that class as
		// its application or the cast throws.
		appStorage = (MyApplication) getActivity().getApplicationContext();
		LoadUiElements(rootView);
		return rootView;
	}

	private void LoadUiElements(View rootView) {
		edtsmsId = (EditText) rootView.findViewById(R.id.edt_smsId);
		edtPhn = (EditText) rootView.findViewById(R.id.edt_phone);
		edtEmail = (EditText) rootView.findViewById(R.id.edt_email);
		edtHi = (EditText) rootView.findViewById(R.id.edt_hi);
		edtDesc1 = (EditText) rootView.findViewById(R.id.edt_desc1);
		edtDesc2 = (EditText) rootView.findViewById(R.id.edt_desc2);
		edtLoc = (EditText) rootView.findViewById(R.id.edt_loc);
		edt_desc3 = (EditText) rootView.findViewById(R.id.edt_desc3);
		edtRegards = (EditText) rootView.findViewById(R.id.edt_regards);
		edtBrochure = (EditText) rootView.findViewById(R.id.edt_brochure);
		// The brochure field is display-only: its text is still saved and reloaded, but the user
		// cannot type into it.
		edtBrochure.setEnabled(false);
		pref = getActivity().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		sp = getActivity().getSharedPreferences("Login",
				Context.MODE_PRIVATE);
		rl_bottom = (RelativeLayout) rootView.findViewById(R.id.rl_bottom);

		// The fragment itself handles this click and sends it to saveData.
		rl_bottom.setOnClickListener(this);

		pref = getActivity().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		sp = getActivity().getSharedPreferences("Login",
				Context.MODE_PRIVATE);
		// A failure while filling the form is written to the app's log file instead of stopping
		// the view from being created.
		try {
			LoadSavedData();
		} catch (Exception e) {
			MyApplication.writeToFile(MyApplication.getLogFilePath(),
					"Exception At LoadSavedData : ", "" + e.getMessage());
		}
		btn_sync = (Button) rootView.findViewById(R.id.btn_sync);
		btn_sync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Credentials are read when the button is tapped, so a login stored after the view
				// opened is still used; each one is null if it was never stored.
				mail = sp.getString("Username", null);
				pwd = sp.getString("Password", null);
				url = sp.getString("Url", null);
				comp_id = sp.getString("Comp_id", null);

				// Tapping while offline does nothing.
				if (General.isOnline(getActivity()))
					new LoginTask().execute();

			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v == rl_bottom) {
			saveData();
		}
	}

	/**
	 * Copies all ten form fields into the settings preferences under keys named like the fields,
	 * then shows a confirmation. These are the same keys that LoadSavedData and ManageResponse
	 * use.
	 */
	private void saveData() {

		strSmsId = edtsmsId.getText().toString();
		strDesc1 = edtDesc1.getText().toString();
		strDesc2 = edtDesc2.getText().toString();
		strBrochure = edtBrochure.getText().toString();
		strLoc = edtLoc.getText().toString();
		strHi = edtHi.getText().toString();
		strPhone = edtPhn.getText().toString();
		strEmail = edtEmail.getText().toString();
		strDesc3 = edt_desc3.getText().toString();
		strRegards = edtRegards.getText().toString();
		SharedPreferences.Editor editor = pref.edit();
		if (strSmsId != null) {
			editor.putString("strSmsId", strSmsId);
		}
		if (strBrochure != null) {
			editor.putString("strBrochure", strBrochure);
		}
		if (strDesc1 != null) {
			editor.putString("strDesc1", strDesc1);
		}
		if (strDesc2 != null) {
			editor.putString("strDesc2", strDesc2);
		}
		if (strEmail != null) {
			editor.putString("strEmail", strEmail);
		}
		if (strHi != null) {
			editor.putString("strHi", strHi);
		}
		if (strLoc != null) {
			editor.putString("strLoc", strLoc);
		}
		if (strPhone != null) {
			editor.putString("strPhone", strPhone);
		}
		if (strRegards != null) {
			editor.putString("strRegards", strRegards);
		}
		if (strDesc3 != null) {
			editor.putString("strDesc3", strDesc3);
		}
		editor.apply();
		editor.commit();
		Toast.makeText(getActivity(), "Settings Saved Successfully",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fills a field only when its key is stored and otherwise leaves it as it was. It also locks
	 * the SMS id, email and phone fields, so they change only through a server sync.
	 */
	private void LoadSavedData() {
		if (pref != null) {
			strSmsId = pref.getString("strSmsId", null);
			strBrochure = pref.getString("strBrochure", null);
			strDesc1 = pref.getString("strDesc1", null);
			strDesc2 = pref.getString("strDesc2", null);
			strEmail = pref.getString("strEmail", null);
			strHi = pref.getString("strHi", null);
			strLoc = pref.getString("strLoc", null);
			strPhone = pref.getString("strPhone", null);
			strRegards = pref.getString("strRegards", null);
			strDesc3 = pref.getString("strDesc3", null);
			if (strSmsId != null) {
				edtsmsId.setText("" + strSmsId);
			}
			edtsmsId.setEnabled(false);
			if (strBrochure != null) {
				edtBrochure.setText("" + strBrochure);
			}
			if (strDesc1 != null) {
				edtDesc1.setText("" + strDesc1);
			}
			if (strDesc2 != null) {
				edtDesc2.setText("" + strDesc2);
			}
			if (strEmail != null) {
				edtEmail.setText("" + strEmail);
			}
			edtEmail.setEnabled(false);
			if (strHi != null) {
				edtHi.setText("" + strHi);
			}
			if (strLoc != null) {
				edtLoc.setText("" + strLoc);
			}
			if (strPhone != null) {
				edtPhn.setText("" + strPhone);
			}
			edtPhn.setEnabled(false);
			if (strRegards != null) {
				edtRegards.setText("" + strRegards);
			}
			if (strDesc3 != null) {
				edt_desc3.setText("" + strDesc3);
			}
		}
	}

	/**
	 * Posts the stored credentials while a blocking progress dialog is shown, and returns the
	 * reply body, or null on failure. The timeout flag separates timeouts from other failures so
	 * the matching message is shown.
	 */
	private class LoginTask extends AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog;
		private boolean timeout = false;

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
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
			// The form fields uname, upassword and companyid carry the username, password and
			// company id read from the Login preferences.
			HttpPost httppost = new HttpPost("http://" + General.URL
					+ "/centraladmin/loginapi/checklogin_by_user");
			try {

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("uname", mail));
				nameValuePairs.add(new BasicNameValuePair("upassword", pwd));
				nameValuePairs.add(new BasicNameValuePair("companyid", comp_id));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				if (response != null) {
					return EntityUtils.toString(response.getEntity());
				}

			} catch (SocketTimeoutException e) {
				// Both socket and connect timeouts set the flag. Any other protocol or IO error
				// returns null without it and is reported as invalid credentials.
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
			Log.e("MMOS", "response received: " + (result != null));
			// The dialog is dismissed before any result handling, so it closes whatever the
			// outcome.
			if (progressDialog != null)
				progressDialog.dismiss();
			if (result != null)
				ManageResponse(result);
			else if (timeout)
				Toast.makeText(getActivity(), "Connection TimeOut", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getActivity(), "Invalid Credential", Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}

	}

	/**
	 * Accepts the reply only when its result field equals success, ignoring case. It then stores
	 * the company access key in General, writes six settings (the email comes from the login name
	 * and the rest from the server), commits, and reloads the form. Fields the reply does not set,
	 * such as location, regards and brochure, keep their saved values. A missing key or a body
	 * that is not JSON throws, lands in the catch and shows the invalid credential message.
	 */
	public void ManageResponse(String result) {

		try {
			JSONObject jobj = new JSONObject(result);
			if (jobj.getString("result").equalsIgnoreCase("success")) {
				General.Access_Key = jobj.getString("companyaccesskey");
				pref = getActivity().getSharedPreferences("settings",
						Context.MODE_PRIVATE);
				editor = pref.edit();
				editor.putString("strSmsId", jobj.getString("company_senderid"));
				editor.putString("strEmail", mail);
				editor.putString("strPhone", jobj.getString("loginphone"));
				editor.putString("strHi", jobj.getString("setting_dear"));
				editor.putString("strDesc1", jobj.getString("setting_desc1"));
				editor.putString("strDesc2", jobj.getString("setting_desc2"));
				// Stored before LoadSavedData runs, since that call reads these keys back into the
				// fields.
				editor.commit();

				LoadSavedData();
			} else {
				Toast.makeText(getActivity(), "Invalid Credential", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Invalid Credential", Toast.LENGTH_SHORT).show();
		}
	}

}
