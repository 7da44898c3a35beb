/*
 * Loads the device's phone-number contacts once and keeps them in a static list that all callers
 * share. fetch queries the contacts Phone table and keeps each row with a non-empty number as a
 * name-and-phone entry. The list is reused until it is empty or forceReload clears it, and every
 * filter value returns that same list.
 */
package com.ixtator.utility;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class PhoneContact {

	public enum ContactFilter {
		All,
		Phone,
		Email

	}

	private String name = "";
	private String email = "";
	private String phone = "";
	private String id = "";

	
	private static ArrayList<PhoneContact> _all;
	private static ArrayList<PhoneContact> _emailable;
	private static ArrayList<PhoneContact> _phoneable;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String	getName()	{ return name; }
	public String	getEmail()	{ return email; }
	public String	getPhone()	{ return phone; }
	public String	getID()		{ return id; }
	
	/**
	 * Clears the static lists, so calling it on any instance makes the next fetch query again.
	 */
	public void forceReload() {
		_all = null;
		_phoneable = null;
		_emailable = null;
	}
	
	/**
	 * fetch never fills email, so hasEmail is false for fetched contacts.
	 */
	public boolean	hasEmail()		{ return !(email.length()==0); }
	public boolean	hasPhone()		{ return !(phone.length()==0); }

	public static ArrayList<PhoneContact> fetch(Context context)
	{
		return fetch(ContactFilter.Phone, context);
	}
	
	public static ArrayList<PhoneContact> fetch(ContactFilter filter, Context context)
	{		

		// An empty list counts as not loaded, so a device with no numbers is queried on every
		// call.
		if (_phoneable == null || _phoneable.size()==0)
		{
			ArrayList<PhoneContact> phoneableContacts = new ArrayList<PhoneContact>();

			PhoneContact current;

			try{              
				Cursor cur_t = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);                  
				while (cur_t.moveToNext()) {

					current = new PhoneContact();

					current.name = cur_t.getString(cur_t.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					current.phone = cur_t.getString(cur_t.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

					if (current.phone != null && current.phone.length() > 0) {
						phoneableContacts.add(current);
					}
				}
				cur_t.close();
				_phoneable = phoneableContacts;          

			} catch (Exception e) {
				// On failure _phoneable keeps its old value, so fetch can return null.
				MyApplication.writeToFile(MyApplication.getLogFilePath(), "Crash At Getting call details : ", ""+e.getMessage());

			}
		}

		ArrayList<PhoneContact> currentList;
		switch (filter)
		{

		case Phone:
			currentList = _phoneable;
			break;

		default:
			currentList = _phoneable;
		}

		return currentList;
	}
}
