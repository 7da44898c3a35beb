package com.ixtator;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's contacts and call log. Serves the rows a test puts in and keeps
 * what the app inserts.
 */
public class PhoneProvider extends ContentProvider {

	static final Map<String, Object[][]> rows = new HashMap<String, Object[][]>();
	static final List<ContentValues> inserted = new ArrayList<ContentValues>();

	/** Registers the provider for the authorities the app reads and writes, emptied. */
	static void install() {
		rows.clear();
		inserted.clear();
		for (String authority : new String[] { "com.android.contacts", "call_log", "contacts" }) {
			Robolectric.setupContentProvider(PhoneProvider.class, authority);
		}
	}

	/** The first row holds the column names. */
	static void serve(Uri uri, Object[]... table) {
		rows.put(uri.getPath(), table);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		Object[][] table = rows.get(uri.getPath());
		MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
		for (int i = 1; i < table.length; i++) {
			cursor.addRow(table[i]);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, inserted.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
