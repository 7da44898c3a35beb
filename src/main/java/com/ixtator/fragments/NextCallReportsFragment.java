/*
 * Lets the user choose brochure categories, a day count and an on/off switch, and stores the
 * choice in the settings preferences. When the view is created, the category list comes from the
 * server in a background task if the device is online, or from the local database if not. Either
 * way, setData builds a CategoryAdapter over the list and marks the categories that were saved
 * earlier. Saving reads the adapter's static selectedState by the same positions as catList, so
 * the list given to the adapter and the catList field must be the same list.
 */
package com.ixtator.fragments;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.ixtator.R;
import com.ixtator.adapter.CategoryAdapter;
import com.ixtator.models.CategoryModel;
import com.ixtator.utility.DbHelper;
import com.ixtator.utility.General;
import com.ixtator.utility.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NextCallReportsFragment extends Fragment implements
		View.OnClickListener {

	ListView lv_brochure;
	private EditText edt_days;
	private String url;
	private RelativeLayout rl_bottom;
	private String mail;
	private String pwd;
	private String comp_id = "";
	boolean onOff;
	private SharedPreferences pref;
	public ArrayList<CategoryModel> catList;
	SharedPreferences sp;
	DbHelper dbhelper;
	CategoryAdapter catAdapter;
	Switch switchOnOff;
	private String days;
	SharedPreferences.Editor editor;
	Button btnClear,btn_sync;
	private EditText edtDesc2;
	private EditText edtEmail;
	private EditText edtPhn;
	private EditText edtsmsId;
	private String strSmsId;
	private String strHi;
	private EditText edtHi;
	private String strDesc1;
	private EditText edtDesc1;
	private String strDesc2;
	private EditText edt_desc3;
	private String strDesc3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_setting, container,
				false);
		LoadUiElements(rootView);

		dbhelper = new DbHelper(getActivity());
		// Online, the task refreshes both catList and the local cache and calls setData when it
		// finishes; offline, the cached rows are shown at once.
		if (General.isOnline(getActivity())) {
			new GetCategoriesTask().execute();
		} else {
			catList = dbhelper.getAllBrochure();
			setData(catList);
		}
		return rootView;
	}

	private void LoadUiElements(View mainView) {

		edt_days = (EditText) mainView.findViewById(R.id.edt_days);
		switchOnOff = (Switch) mainView.findViewById(R.id.switch1);
		
		btnClear=(Button)mainView.findViewById(R.id.btn_clear);
		// Clears the stored SMS table; a failure is only printed, so the user sees no feedback
		// either way.
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					dbhelper.deleteDataFromtable(DbHelper.TABLE_SMSINFO);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		lv_brochure = (ListView) mainView.findViewById(R.id.lv_brochure);
		rl_bottom = (RelativeLayout) mainView.findViewById(R.id.rl_bottom);
		rl_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
			}
		});

		// LoadSavedData reads through pref, so pref must be assigned before that call.
		pref = getActivity().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		LoadSavedData();
	}

	@Override
	public void onClick(View v) {
		if (v == rl_bottom) {
			saveData();
		}
	}

	/**
	 * Writes the day text, the switch state and the selected categories as two comma-joined
	 * strings whose entries line up. For example, selecting ids 3 and 7 named A and B stores "3,7"
	 * and "A,B". When no list is loaded, the category keys are left untouched.
	 */
	private void saveData() {

		days = edt_days.getText().toString();
		onOff = switchOnOff.isChecked();

		SharedPreferences.Editor editor = pref.edit();
		if (days != null) {
			editor.putString("days", days);
		}
		editor.putBoolean("switchStatus", onOff);
		String cId = "";
		String bnames = "";
		for (int i = 0; catList != null && i < catList.size(); i++) {
			if (CategoryAdapter.selectedState[i]) {
				// The first match starts each string with no leading comma; every later match
				// appends after a comma.
				if (cId.length() == 0) {
					cId = catList.get(i).getId();
					bnames = catList.get(i).getName();
				} else {
					cId = cId + "," + catList.get(i).getId();
					bnames = bnames + "," + catList.get(i).getName();
				}
			}
		}
		if (catList != null) {
			editor.putString("brochureIdsSetting", cId);
			editor.putString("brochureNamesSetting", bnames);
		}
		editor.apply();
		editor.commit();
		Toast.makeText(getActivity(), "Settings Saved Successfully",
				Toast.LENGTH_SHORT).show();
	}

	private void LoadSavedData() {
		if (pref != null) {
			// A missing day count defaults to 15 and a missing switch state to off.
			days = pref.getString("days", "15");
			onOff = pref.getBoolean("switchStatus", false);
			if (days != null)
				edt_days.setText("" + days);
			switchOnOff.setChecked(onOff);
		}

	}

	/**
	 * Creates the adapter only for a non-empty list, which also resets every selection to false,
	 * then marks each stored id that is found in the list.
	 */
	private void setData(ArrayList<CategoryModel> catList) {
		if (catList != null && catList.size() > 0) {
			catAdapter = new CategoryAdapter(getActivity(), catList);
			lv_brochure.setAdapter(catAdapter);
		}

		// restore the previously saved brochure selection
		String strCid = pref.getString("brochureIdsSetting", null);
		if (strCid != null) {
			String[] separated = strCid.split(",");
			if (separated != null && separated.length > 0) {
				for (int i = 0; i < separated.length; i++) {
					String sId = separated[i];
					if (sId != null) {
						for (int j = 0; j < catList.size(); j++) {
							String tid = catList.get(j).getId();
							// Ids match ignoring case; a stored id missing from the new list is
							// skipped. Every position is checked, so all duplicates of an id in
							// the list get marked.
							if (sId.equalsIgnoreCase(tid)) {
								CategoryAdapter.selectedState[j] = true;
							}
						}

					}
				}
			}

			if (catAdapter != null) {
				catAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Downloads the category XML off the UI thread and passes the resulting list to setData in
	 * onPostExecute, which runs on the UI thread. The returned string is always empty and carries
	 * no result.
	 */
	public class GetCategoriesTask extends AsyncTask<Void, Integer, String> {

		String response = "";

		@Override
		protected String doInBackground(Void... params) {

			XMLParser parser = new XMLParser(getActivity());
			General.isFrom = "getCategory";
			String URLCat = "http://" + General.URL
					+ "/centraladmin/newxmlbrochure/get_xml_category";
			String xml = parser.getXmlFromUrl(URLCat);
			Log.e("casa", "data for cat is" + xml);
			try {
				/**
				 * Replacing & with &amp; for parsing correct xml value
				 */
				xml = xml.replace("&", "&amp;");
				Document doc = parser.getDomElement(xml);

				doc.getDocumentElement().normalize();

				NodeList nl = doc.getElementsByTagName("category");

				// Each category element becomes one model, with its id, name, url and active child
				// values read as text.
				catList = new ArrayList<CategoryModel>();
				for (int i = 0; i < nl.getLength(); i++) {
					Element e1 = (Element) nl.item(i);
					CategoryModel cmodel = new CategoryModel();
					cmodel.setId("" + parser.getValue(e1, "id"));
					cmodel.setName("" + parser.getValue(e1, "name"));
					cmodel.setUrl("" + parser.getValue(e1, "url"));
					cmodel.setActive("" + parser.getValue(e1, "active"));
					catList.add(cmodel);

				}
				// The cached table is replaced only when the download produced at least one
				// category, so an empty reply keeps the old cache; only id and name are cached.
				if (catList.size() > 0) {
					dbhelper.deleteDataFromtable(DbHelper.TABLE_BROCHURE);
					for (int i = 0; i < catList.size(); i++) {
						CategoryModel cmodel = catList.get(i);
						dbhelper.insertBrochure(cmodel.getId(),
								cmodel.getName());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while fetching or parsing falls back to the cached categories, which
				// may be older than the server's.
				catList = dbhelper.getAllBrochure();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setData(catList);

		}
	}

}
