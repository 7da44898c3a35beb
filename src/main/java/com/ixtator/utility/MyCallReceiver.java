/*
 * Watches call state and sends callers a text reply. onReceive reads the "settings" preferences
 * and, on the first broadcast only, attaches one shared ThePhoneStateListener to the
 * TelephonyManager. Static fields keep that listener and the caller number across receiver
 * instances. A reply goes out either through SmsManager via sendSMS, or through an HTTP gateway
 * via SendMessageTask, which records each success through appStorage's database helper. makeFormat
 * builds the text, and isDateValid tells whether enough whole days have passed to send again.
 */
package com.ixtator.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MyCallReceiver extends BroadcastReceiver {

	/**
	 * Static so the null check in onReceive attaches one listener for all receiver instances,
	 * however many the system creates.
	 */
	static ThePhoneStateListener phoneStateListener;
	static boolean isRinging = false;
	Context con;
	static boolean isReceived = false;
	/**
	 * Shared with SendMessageTask, whose constructor overwrites it and whose request sends to it.
	 */
	static String callerPhoneNumber;

	private SharedPreferences pref;
	String strSmsId;
	MyApplication appStorage;
	SharedPreferences.Editor editor ;
	String tempCallerNUmber = "";
	String currentDateandTime ="";
	String lastDat = "";
	String type = "";
	boolean isSending = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Loaded on each broadcast because makeFormat and SendMessageTask read pref and fall back
		// when it is null.
		pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneStateListener == null) {
			phoneStateListener = new ThePhoneStateListener(context);

			telephony.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Returns true only when the two yyyyMMdd_HHmmss stamps are more than no_of_days_reshedule
	 * whole days apart, in either order. A stamp that fails to parse, including null, makes it
	 * return false.
	 */
	private boolean isDateValid(String lastDate, String currentDate, int no_of_days_reshedule) {
		boolean isOK = false;
		try {
			//Dates to compare
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date date1, date2;

			date1=sdf.parse(currentDate);
			date2=sdf.parse(lastDate);


			long difference = Math . abs(date1.getTime() - date2.getTime());
			// Integer division by 86,400,000 ms truncates. A gap of 2 days 23 hours gives 2, so
			// with no_of_days_reshedule 2 the check below fails until the gap reaches 3 whole
			// days.
			long differenceDates = difference / (24 * 60 * 60 * 1000);

			System.out.println(differenceDates);
			if(differenceDates > no_of_days_reshedule)
				isOK = true;

		} catch (Exception e1) {
			System.out.println("exception " + e1);

		}
		return isOK;
	}

	
    /**
     * Sends from the device itself, so con must be set before the call. Both PendingIntents use
     * request code 0 but different actions, so they stay distinct, and each is matched by a
     * receiver registered just before sending.
     */
    private void sendSMS(String phoneNumber, String message)
    {    

        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
 
        PendingIntent sentPI = PendingIntent.getBroadcast(con.getApplicationContext(), 0,
            new Intent(SENT), 0);
 
        PendingIntent deliveredPI = PendingIntent.getBroadcast(con.getApplicationContext(), 0,
            new Intent(DELIVERED), 0);
 
        //---when the SMS has been sent---
        con.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Log.e("misses call --1 ", "SMS sent");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                     break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                     break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        break;
                }
            }
        }, new IntentFilter(SENT));
 
        //---when the SMS has been delivered---
        con.getApplicationContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                     break;
                    case Activity.RESULT_CANCELED:
                     break;                        
                }
            }
        }, new IntentFilter(DELIVERED));        
            
        Log.e("misses call --2 ", "SMS sent");
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI); 
    }

	// Sends the message through the SMS gateway and records the send in the database
	private class SendMessageTask extends AsyncTask<String, Integer, String> {

		/**
		 * Set on socket or connect timeouts; in those cases the task still returns null, as for
		 * any other failure.
		 */
		private boolean timeout = false;
		String message, nmber;
		String msgformail;
    String strSmsId;


		/**
		 * Overwrites the static callerPhoneNumber, so the request goes to the latest number given.
		 * With no saved sender id it defaults to "prlife"; when pref is null it stays null.
		 */
		public SendMessageTask(String number, String msg) {
			callerPhoneNumber = number;
			msgformail = msg;

      if(pref != null)
        strSmsId = pref.getString("strSmsId", "prlife");

			try {
				// Spaces become '+' and newlines become %0A, so the text survives as a query
				// value. UTF-8 is always supported, so the catch is not expected to run.
				message = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Ignores params and uses the fields set in the constructor. Returns the response body, or
		 * null when there is no response or any exception occurs.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpResponse httpResponse = null;
			String finaldata = null;
			HttpClient httpclient = new DefaultHttpClient();

      HttpGet httppost = new HttpGet(
              "http://smsidea.co.in/SmsStatuswithId.aspx?mobile=YOUR_ACCOUNT_MOBILE%20&pass=YOUR_ACCOUNT_PASSWORD&senderid="
                      + strSmsId
                      + "&to="
                      + callerPhoneNumber + "&msg=" + message);


      Log.e("url","url is http://smsidea.co.in/SmsStatuswithId.aspx?mobile=YOUR_ACCOUNT_MOBILE%20&pass=****&senderid="
              + strSmsId
              + "&to="
              + callerPhoneNumber + "&msg=" + message);

			try {
				httpResponse = httpclient.execute(httppost);
				if (httpResponse != null) {
					finaldata = EntityUtils.toString(httpResponse.getEntity());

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

			return finaldata;
		}

		@Override
		protected void onPostExecute(String pResult) {
			Log.e("MMOS", "response " + pResult);
			if(pResult!=null){
				// Only a body beginning with "1 SMS Sent" counts as success. Then an empty lastDat
				// inserts a row for tempCallerNUmber and any other value updates it, so those
				// fields and appStorage must be set before the task finishes.
				if(pResult.startsWith("1 SMS Sent")){
                    if (lastDat == null || lastDat.length()<=0) {
                        appStorage.getDbhelper().insertSMSInfo(tempCallerNUmber, currentDateandTime);
                    } else {
                        appStorage.getDbhelper().updateSMSInfo(tempCallerNUmber, currentDateandTime);
                    }

				}
			}
			// onPostExecute runs on the main thread, so this Handler posts there, and isSending
			// clears 2550 ms later instead of at once.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isSending = false;
					Log.e("isSending", "isSending " + isSending);
				}
			}, 2550);

			super.onPostExecute(pResult);
		}

	}

	/**
	 * Returns an empty string when pref is null or no sender id is saved. Otherwise it joins the
	 * non-empty parts in order: greeting plus comma and blank line, first description plus blank
	 * line, second description, then a newline and the brochure names. For example, "Hi", "A", "B"
	 * and "C" give "Hi,\n\nA\n\nB\nC".
	 */
	public String makeFormat(String retril) {
		String smsFormat = "";
        String strHi,strDesc1,strDesc2,strDesc3,strEmail,strLoc,strPhone,strRegards,strBname;
		if (pref != null) {
			strSmsId = pref.getString("strSmsId", null);

			if (strSmsId != null && strSmsId.length()>0) {

	          strDesc1 = pref.getString("strDesc1", null);
	          strDesc2 = pref.getString("strDesc2", null);
	          strDesc3 = pref.getString("strDesc3", null);
	          strEmail = pref.getString("strEmail", null);
	          strHi = pref.getString("strHi", null);
	          strLoc = pref.getString("strLoc", null);
	          strPhone = pref.getString("strPhone", null);
	          strRegards = pref.getString("strRegards", null);
	          strBname = pref.getString("brochureNames", null);

	          if(strHi != null && strHi.length()>0)
	            smsFormat += strHi+","+"\n\n";

	          if(strDesc1 != null && strDesc1.length()>0)
	            smsFormat +=strDesc1+"\n\n";

	          if(strDesc2 != null && strDesc2.length()>0)
	            smsFormat +=strDesc2;



	          if(strBname != null && strBname.length()>0) {
	            smsFormat +="\n";
	            smsFormat +=strBname;
	          }

			} else
				smsFormat = "";
		}

		Log.e("msg","final msg "+smsFormat);
		return smsFormat;
	}
	

}
