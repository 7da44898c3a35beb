/*
 * Reacts to phone call state changes and, when a call ends with the auto-send switch on, sends the
 * caller an SMS listing brochure links. onCallStateChanged tracks ringing and off-hook across
 * events in static flags. On idle it checks a local database for when this number was last sent a
 * message, and whether more than the configured number of days has passed since then. If a send is
 * due, SendContact asks the configured server for brochure names and links, makeFormat wraps them
 * in the greeting and descriptions from settings, and SendMessageTask passes the text to an HTTP
 * SMS gateway and records the send date. The isSending flag keeps a second send from starting
 * while one is in progress.
 */
package com.ixtator.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fields carry per-call state between callbacks: the lookup result, the cleaned number and the
 * timestamp computed on idle are read later by SendMessageTask.onPostExecute to choose between
 * insert and update.
 */
public class ThePhoneStateListener extends PhoneStateListener {

    MyApplication appStorage;
    Context context;
    Context con;
    /**
     * Static, so the ringing and answered flags and the caller number are shared by every instance
     * of this listener.
     */
    static boolean isRinging = false;
    static String  callerPhoneNumber;
    String strSmsId;
    static boolean isReceived = false;
    String tempCallerNUmber = "";
    String currentDateandTime = "";
    String lastDat = "";
    String type = "";
    /**
     * Set before a send starts. It is cleared by SendContact when the server returns nothing, or
     * by SendMessageTask 2550 ms after the gateway replies, so idle events in between are only
     * logged.
     */
    boolean isSending = false;
    /**
     * Default only; each callback overwrites it from the settings preferences.
     */
    int days = 15;
    private SharedPreferences pref;
    SharedPreferences.Editor editor;

    public ThePhoneStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        try {

            appStorage = (MyApplication) context.getApplicationContext();
            con = context;
            pref = con.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The setting is stored as a string. A non-numeric value makes valueOf throw, which
            // the outer catch logs, and the rest of this event is skipped.
            days = Integer.valueOf(pref.getString("days", "15"));

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //RING
                isRinging = true;
                type = "incoming";
                callerPhoneNumber = incomingNumber;
                Log.e("CALL_STATE_RINGING", "CALL_STATE_RINGING ");
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //received

                Log.d("TAGG", "Insert: " + incomingNumber);
                // Off-hook after ringing marks the call answered, so the idle branch below does
                // not relabel it missed.
                isReceived = true;
                type = "recieved";
                callerPhoneNumber = incomingNumber;
                Log.e("CALL_STATE_OFFHOOK", "CALL_STATE_OFFHOOK ");
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Stop

                // CALL ENDS and  CALL MISSED
                Log.e("CALL_STATE_IDLE", "CALL_STATE_IDLE days is " + days);
                // Ringing with no off-hook in between is a missed call; an answered call keeps the
                // type "recieved".
                if (isRinging == true && isReceived == false) {
                    type = "missed";
                }

                // Reset here so the next call starts from a clean state.
                isRinging = false;
                isReceived = false;

                boolean isOn = pref.getBoolean("switchStatus", false);


                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // Same yyyyMMdd_HHmmss form that is stored by insertSMSInfo and updateSMSInfo and
                // parsed back by isDateValid.
                currentDateandTime = sdf.format(new Date());
                // Spaces and plus signs are stripped so the number matches its database entry
                // however it was formatted; for example "+12 345" becomes "12345".
                tempCallerNUmber = callerPhoneNumber.replace(" ", "");
                tempCallerNUmber = tempCallerNUmber.replace("+", "");
                Log.e("tempCallerNUmber", "String tempCallerNUmber " + tempCallerNUmber);

                MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", "Type " + type);
                MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", "CallerNumber " + tempCallerNUmber);
                MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", "isAutoSendOn ? " + isOn);
                if (isOn) {

                    SharedPreferences spLogin = context.getSharedPreferences("Login", Context.MODE_WORLD_READABLE);
                    String url = spLogin.getString("Url", null);
                    String accessKey = spLogin.getString("AccessKey", null);
                    // Copied into General so SendContact.doInBackground can build the add_contact
                    // URL from it.
                    General.URL = url;
                    General.Access_Key = accessKey;


                    // A non-empty result is treated as the last send timestamp for this number;
                    // null or empty means no earlier send.
                    lastDat = appStorage.getDbhelper().isNumberExist(tempCallerNUmber);

                    if (lastDat != null && lastDat.length() > 0) {

                        MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", "Number exist in db lastsent Date ? " + lastDat);
                        // Sends again only when more than days whole days have passed since the
                        // last send.
                        boolean isValid = isDateValid(lastDat, currentDateandTime, days);
                        if (isValid) {


                            if (isSending == false) {

                                // When offline, nothing is sent and isSending stays false, so a
                                // later call can retry.
                                if (General.isOnline(con) && isOn) {
                                    isSending = true;
                                    new SendContact().execute();
                                }
                            } else {
                                Log.e("isSending", "stil sending");
                            }

                        } else {
                            Log.e("lastDat", "no send " + lastDat);
                        }

                    } else {

                        // A number with no earlier send is sent to without any age check.
                        if (isSending == false) {
                            MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", "number not exist in db..inserting it");
                            if (General.isOnline(con) && isOn) {
                                isSending = true;
                                new SendContact().execute();
                            }
                        } else {
                            Log.e("isSending", "stil sending");
                        }
                    }

                }

            }

        } catch (Exception e) {
            // Any failure, including the parse of days, ends handling of this event after logging
            // it.
            e.printStackTrace();
            MyApplication.writeToFile(MyApplication.getLogFilePath(), "MyCallReciever : ", " Exception " + e.getMessage());

        }
    }

    /**
     * Returns true only when the gap between the two yyyyMMdd_HHmmss timestamps, in whole days, is
     * greater than days; a parse error returns false.
     */
    private boolean isDateValid(String lastDat, String currentDateandTime, int days) {
        boolean b = false;


        try {


            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date date1 = df.parse(currentDateandTime);
            Date date2 = df.parse(lastDat);


            // Math.abs makes the order of the two dates irrelevant.
            long diff = Math.abs(date1.getTime() - date2.getTime());
            // Integer division truncates. A gap of 1,382,400,000 ms is 16 days and passes with
            // days 15, while 15 days 23 hours gives 15 and fails, because the test is strictly
            // greater.
            long diffDays = diff / (24 * 60 * 60 * 1000);
            System.out.println(diffDays);

            if (diffDays > days) {
                b = true;
            } else {
                //old date
                b = false;
            }

        } catch (Exception e1) {
            System.out.println("exception " + e1);
        }

        return b;


    }

    //-------------------------------------------------------------------------------------------------

    private void sendSMS(String phoneNumber, String message) {
        // Sends one text through the platform SmsManager; the two broadcast actions let the
        // receivers below hear the sent and delivery results.
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";

        // Request code 0 and flags 0, so repeated calls reuse the PendingIntent for the same
        // action.
        PendingIntent sentPI = PendingIntent.getBroadcast(con.getApplicationContext(), 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(con.getApplicationContext(), 0,
                new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        con.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only RESULT_OK is logged; other result codes are ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.e("misses call --1 ", "SMS sent");

                        break;
                    default:
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        con.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                getResultCode();
            }
        }, new IntentFilter(DELIVERED));

        Log.e("misses call --2 ", "SMS sent");
        SmsManager sms = SmsManager.getDefault();
        // SmsManager fires sentPI once the message leaves the device and deliveredPI when the
        // network reports delivery.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);

    }

    //------------------------------------------------------------------------------------------------------
    public class SendContact extends AsyncTask<Void, Integer, String> {
        ProgressDialog progressDialog;
        SharedPreferences sp;
        String phone, email, bsize;
        SharedPreferences spSize;
        /**
         * Accumulates the brochure text across the loop in doInBackground and is read again in
         * onPostExecute, so it must start empty.
         */
        String response = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            phone = sp.getString("strPhone", null);
            email = sp.getString("strEmail", null);
            spSize = context.getSharedPreferences("setSize", Context.MODE_PRIVATE);
            bsize = sp.getString("brochureIdsSetting", null);

            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }


            // An empty response means no brochures were returned or the request failed. isSending
            // is released at once so the next call can try again; otherwise SendMessageTask
            // releases it.
            if (response.length() > 0) {

                String strFinalRes = makeFormat(response);

                new SendMessageTask(callerPhoneNumber, "" + strFinalRes).execute();
                Log.e("final result is ", "" + strFinalRes);

            } else {
                isSending = false;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            XMLParser parser = new XMLParser(bsize, "", callerPhoneNumber, "", phone, email, "", "", "", "", "", "");
            General.isFrom = "SendContact";
            // Built from the server address copied into General.URL in onCallStateChanged.
            String URLGroup = "http://" + General.URL + "/centraladmin/newxmlbrochure/add_contact/";
            String xml = parser.getXmlFromUrl(URLGroup);
            Log.e("casa", "data for save is" + xml);

            try {
                // Escapes ampersands, such as those in link query strings, so the DOM parser
                // accepts the text.
                xml = xml.replace("&", "&amp;");

                Document doc = parser.getDomElement(xml);
                doc.getDocumentElement().normalize();

                // Each url element contributes one brochure name and link.
                NodeList nl = doc.getElementsByTagName("url");

                for (int i = 0; i < nl.getLength(); i++) {

                    Element e1 = (Element) nl.item(i);

                    // Two elements give "A\nlinkA\n\nB\nlinkB", with a blank line between entries
                    // and none before the first.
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
            } catch (Exception e1) {
                // A parse failure keeps whatever text was built up to that point.
                e1.printStackTrace();
            }

            return response;
        }
    }

    /**
     * Sends the formatted text to an HTTP SMS gateway with a GET request and, on success, records
     * the send date for the number.
     */
    private class SendMessageTask extends AsyncTask<String, Integer, String> {
        private boolean timeout = false;
        String message, nmber;
        String msgformail;
        String strSmsId;

        public SendMessageTask(String phone, String msg) {

            // Writes the outer static callerPhoneNumber, which doInBackground then reads.
            callerPhoneNumber = phone;
            msgformail = msg;

            if (pref != null) {
                // Shadows the outer strSmsId and falls back to the placeholder sender id when the
                // setting is unset.
                strSmsId = pref.getString("strSmsId", "YOUR_SENDER_ID");

            }
            try {
                // Encoded once here because the message goes into the query string as is; if
                // encoding fails, message stays null.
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
            HttpClient httpclient = new DefaultHttpClient();


            // The sender id and number are encoded with Uri.encode; the message was already
            // URL-encoded in the constructor.
            HttpGet httppost = new HttpGet("http://smsidea.co.in/SmsStatuswithId.aspx?mobile=YOUR_ACCOUNT_MOBILE%20&pass=YOUR_ACCOUNT_PASSWORD&senderid=" + Uri.encode(strSmsId) + "&to=" + Uri.encode(callerPhoneNumber) + "&msg=" + message);

            // the account password is masked in the log
            Log.e("url", "url is http://smsidea.co.in/SmsStatuswithId.aspx?mobile=YOUR_ACCOUNT_MOBILE%20&pass=****&senderid=" + strSmsId + "&to=" + callerPhoneNumber + "&msg=" + message);
            try {
                HttpResponse response = httpclient.execute(httppost);
                if (response != null) {
                    return EntityUtils.toString(response.getEntity());
                }
            } catch (SocketTimeoutException e) {
                this.timeout = true;
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                this.timeout = true;
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any failure yields null, so onPostExecute records nothing.
            return null;
        }


        @Override
        protected void onPostExecute(String result) {


            Log.e("MMOS", "response " + result);

            if (result != null) {

                // Only a reply that starts with "1 SMS Sent" counts as success.
                if (result.startsWith("1 SMS Sent")) {


                    // lastDat holds the result of the last lookup in onCallStateChanged: an
                    // existing row is updated with the new time, otherwise a row is inserted.
                    if (lastDat != null && lastDat.length() > 0) {

                        //update
                        appStorage.getDbhelper().updateSMSInfo(tempCallerNUmber, currentDateandTime);

                    } else {
                        //insert
                        appStorage.getDbhelper().insertSMSInfo(tempCallerNUmber, currentDateandTime);
                    }
                }

            }


            // Releases isSending 2550 ms later on the main thread, whether or not the send
            // succeeded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isSending = false;
                    Log.e("isSending", "isSending " + isSending);
                }
            }, 2550);


            super.onPostExecute(result);
        }
    }

    //------------------------------------------------------------------------------------------------------

    public String makeFormat(String response) {


        // Builds the SMS text from settings around the brochure list; the result stays empty when
        // pref is null or no sender id is configured.
        String finalMsg = "";

        String strDesc1 = "";
        String strDesc2 = "";
        String strDesc3 = "";
        String strEmail = "";
        String strLoc = "";
        String strPhone = "";
        String strRegards = "";
        String strBname = "";
        String strHi = "";

        if (pref != null) {
            // Writes the outer strSmsId field, not a local variable.
            strSmsId = pref.getString("strSmsId", null);
            if (strSmsId != null && strSmsId.length() > 0) {
                strDesc1 = pref.getString("strDesc1", "");
                strDesc2 = pref.getString("strDesc2", null);
                strDesc3 = pref.getString("strDesc3", null);
                strEmail = pref.getString("strEmail", null);
                strHi = pref.getString("strHi", null);
                strLoc = pref.getString("strLoc", null);
                strPhone = pref.getString("strPhone", null);
                strRegards = pref.getString("strRegards", null);
                strBname = pref.getString("brochureNames", null);

                // With strHi "Hello", strDesc1 "Our brochures", a response of "A\nlink" and no
                // other settings, the result is "Hello,\n\nOur brochures\n\n\n\nA\nlink\n\n".
                if (strHi != null && strHi.length() > 0) {
                    finalMsg = strHi + "," + "\n\n";
                }

                if (strDesc1 != null && strDesc1.length() > 0) {
                    finalMsg = finalMsg + strDesc1 + "\n\n";

                }


                if (response != null && response.length() > 0) {
                    finalMsg = finalMsg + "\n\n" + response + "\n\n";
                }
                if (strDesc2 != null && strDesc2.length() > 0) {
                    finalMsg = finalMsg + strDesc2;
                }


                if (strBname != null && strBname.length() > 0) {

                    finalMsg = finalMsg + "\n" + strBname;
                }


            } else {
                finalMsg = "";

            }
        }

        Log.e("msg", "final msg " + finalMsg);
        return finalMsg;
    }

}
