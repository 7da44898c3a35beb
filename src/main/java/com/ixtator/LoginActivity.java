/*
 * Collects a username, password, server host and company id, posts them to the server's login
 * endpoint from a background task, and on a "success" JSON reply saves the credentials, access key
 * and the returned sender settings in two preference files before opening MainActivity. At
 * creation, if a username, password and URL are already saved, the form is skipped and
 * MainActivity opens at once. Control runs from the button click through DoLogin and
 * CheckValidation to LoginTask and then ManageResponse. DoLogin fills the mail, pwd, url and
 * comp_id fields that the background thread and ManageResponse read later.
 */
package com.ixtator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class LoginActivity extends Activity {
	/**
	 * comp_id starts as "91", but DoLogin always replaces it with the field's text, which can be
	 * empty because CheckValidation does not check it.
	 */
	private String mail, pwd,url,comp_id="91";
	private EditText edt_mail, edt_pwd,edt_url,edt_comp_id;
	private Button btn_submit;
	
	private SharedPreferences pref;
	Editor editor;
	
	private NetworkInfo nwinfo;
	
	SharedPreferences sp;
	MyApplication appStorage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		General.isFrom="";
		appStorage = (MyApplication) getApplicationContext();

		SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
		String unm = sp.getString("Username", null);
		String pass = sp.getString("Password", null);
		String u = sp.getString("Url", null);
		String accessKey = sp.getString("AccessKey", null);
		
		// AccessKey is not needed to take this branch, so General.Access_Key becomes null when no
		// key was saved.
		if(unm !=null && pass!=null && u!=null)
		{
				General.URL=u;
				General.AppState = null;
				General.Access_Key = accessKey;
				Intent i = new Intent(getApplicationContext(),MainActivity.class);
				startActivity(i);
				// Finishing removes the login screen from the back stack, so Back from
				// MainActivity does not return here.
				finish(); 
		}
		else
		{
			 
		// Views are bound only when the form is shown; DoLogin depends on them, and the button
		// that calls it exists only in this branch.
		edt_mail = (EditText) findViewById(R.id.edt_mail);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		edt_url = (EditText) findViewById(R.id.edt_url);		
		edt_comp_id = (EditText) findViewById(R.id.edt_comp_id);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		
		btn_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DoLogin();
				
			}
		});
		}
	}
	
	protected void DoLogin() {
	
		mail = edt_mail.getText().toString().trim();
		pwd = edt_pwd.getText().toString().trim();
		url = edt_url.getText().toString().trim();
		comp_id = edt_comp_id.getText().toString().trim();
		// The host is published before validation and the online check, so General.URL changes
		// even when no request is sent.
		General.URL=url;
		boolean isValid = CheckValidation();
		// CheckValidation has already run and shown its toast, so an empty username while offline
		// produces two toasts: the field prompt and then the connection message.
		if(General.isOnline(LoginActivity.this))
			{
				if (isValid) {
					General.URL=url;
					new LoginTask().execute(new String[] { "Login" });
				}
			 }
			else{
				Toast.makeText(getApplicationContext(), "Please Check Intenet Connection", Toast.LENGTH_SHORT).show();
			}
	}
	/**
	 * Expects a JSON object with "result". On "success" it also reads companyaccesskey,
	 * company_senderid, loginphone, setting_dear, setting_desc1 and setting_desc2. Any missing key
	 * or unparsable body shows "Invalid Credential".
	 */
	public void ManageResponse(String result) {
		try {
			JSONObject jobj = new JSONObject(result);
			String res = jobj.getString("result");
			if(res.equalsIgnoreCase("success"))
			{
				General.Access_Key= jobj.getString("companyaccesskey");
				SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
		        Editor Ed = sp.edit();
		        Ed.putString("Username", mail);
		        Ed.putString("Password", pwd);
		        Ed.putString("Url", url);
		        Ed.putString("AccessKey", General.Access_Key);
		        Ed.putString("Comp_id", comp_id);
		        // The Login file is committed before the settings keys are read. If a settings key
		        // is missing, the credentials stay saved and the next launch goes straight to
		        // MainActivity.
		        Ed.commit();
		       
		        // The settings file holds the sender id, email, phone and greeting and description
		        // texts the server returned, keyed by the str-prefixed names.
		        pref = getSharedPreferences("settings", MODE_PRIVATE);
				editor = pref.edit();
				
				editor.putString("strSmsId", jobj.getString("company_senderid"));
				editor.putString("strEmail", mail);
				editor.putString("strPhone", jobj.getString("loginphone"));
				editor.putString("strHi", jobj.getString("setting_dear"));
				editor.putString("strDesc1", jobj.getString("setting_desc1"));
				editor.putString("strDesc2", jobj.getString("setting_desc2"));
				
				editor.commit();
				Intent i = new Intent(getApplicationContext(),MainActivity.class);
				startActivity(i);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Invalid Credential",Toast.LENGTH_SHORT).show();
			}
			
		}  catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Invalid Credential",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks username, password and URL in that order and reports only the first empty one. For
	 * example, with both the username and password empty, only "Please Enter Username" is shown.
	 */
	protected boolean CheckValidation() {
		boolean ret = true;
		if (mail.length() == 0) 
		{
			Toast.makeText(getApplicationContext(), "Please Enter Username", Toast.LENGTH_SHORT).show();
			ret = false;
		}
		else if (pwd.length() == 0) {
			Toast.makeText(getApplicationContext(), "Please Enter Password", Toast.LENGTH_SHORT).show();
			ret = false;
		} 
		else if (url.length() == 0) {
			Toast.makeText(getApplicationContext(), "Please Enter Url", Toast.LENGTH_SHORT).show();
			ret = false;
		} 
		return ret;
	}

	

	/**
	 * Runs the login POST off the UI thread. The onPreExecute and onPostExecute steps run on the
	 * UI thread, and a non-cancelable dialog blocks input in between.
	 */
	private class LoginTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;
		/**
		 * Set only by the two timeout catches; onPostExecute uses it to choose between its two
		 * failure messages.
		 */
		private boolean timeout = false;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setMessage("Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			String response = null;
			HttpPost httppost = new HttpPost("http://" + General.URL + "/centraladmin/loginapi/checklogin_by_user");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("uname", mail));
					nameValuePairs.add(new BasicNameValuePair("upassword", pwd));
					nameValuePairs.add(new BasicNameValuePair("companyid", comp_id));
				
				// Sends the three values as a URL-encoded form body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse resp = httpclient.execute(httppost);
				if (resp != null) {
					// The body is read whatever the HTTP status, so any non-null body goes on to
					// ManageResponse.
					response = EntityUtils.toString(resp.getEntity());
				}
			} catch (SocketTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				timeout = true;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				// Protocol and other IO errors leave response null without setting timeout, so
				// they end as "Invalid Credential".
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("MMOS", "response " + result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Three outcomes: a body is parsed, a null result after a timeout reports the timeout,
			// and any other null result reports invalid credentials.
			if (result != null) {
				
					ManageResponse(result);
			} else if (timeout) {
				Toast.makeText(getApplicationContext(), "Connection TimeOut",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Invalid Credential",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	
}
