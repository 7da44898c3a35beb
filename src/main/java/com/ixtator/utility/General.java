/*
 * Static fields that screens share for flags, settings and selected group data, plus small helpers
 * for a network check, email validation, null-to-empty conversion and short toasts. The fields are
 * plain mutable statics that any class may read or write.
 */
package com.ixtator.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.Toast;

import java.util.List;

public class General {

	public static  List<String> imagepathlisttemp;
	
	public static boolean isAllContactsLoaded = false;
	public static boolean isAllConLoaded = false;
	public static boolean phoneconactloading = false;

	public static String URL = "";
	public static String Access_Key = "";
	public static String Group_Name = "All Groups";
	public static String AppState = "";
	public static String isFrom = "";
	public static int width = 0;
	public static int imageSize = 0;
	public static String Group_Ids_comma="", Group_Names_comma="",Note="";
	static Context con;

	/**
	 * Returns true whenever getActiveNetworkInfo returns any NetworkInfo; its connected state is
	 * not examined.
	 */
	public static boolean isOnline(Context con) {
		ConnectivityManager conmanager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwinfo = conmanager.getActiveNetworkInfo();
		if (nwinfo == null)
			return false;
		else
			return true;
	}

	public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
	
	/**
	 * Turns null into "" so that results can be concatenated or compared without further null
	 * checks.
	 */
	public static String CheckNull(String str) {
		if (str == null)
			return "";
		else
			return str;
	}

	public static void ShowToast(Context con, String msg) {

		Toast.makeText(con, msg, Toast.LENGTH_SHORT).show();

	}

}
