/*
 * Shows category rows, each with a name and a background that marks whether the row is selected;
 * tapping a row toggles that mark. The selection lives in the public static selectedState array,
 * indexed by list position. NextCallReportsFragment reads it when saving and writes it when
 * restoring, so the array must stay the same length as the list this adapter was built from.
 */
package com.ixtator.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtator.R;
import com.ixtator.models.CategoryModel;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<CategoryModel> catList = new ArrayList<CategoryModel>();
	private Context con;
	public static boolean[] selectedState;

	public CategoryAdapter(Context context, ArrayList<CategoryModel> catList) {
		this.catList = catList;
		this.con = context;
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each construction replaces the shared array with an all-false one sized to the new list,
		// so any selections made before are lost.
		selectedState = new boolean[this.catList.size()];
		Arrays.fill(selectedState, false); // set all to false
	}

	@Override
	public int getCount() {
		return catList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return catList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_category, parent,
					false);
		}
		TextView tv_cat = (TextView) convertView
				.findViewById(R.id.tv_brochurename);
		RelativeLayout llmain = (RelativeLayout) convertView
				.findViewById(R.id.ll_main);

		CheckBox box = (CheckBox) convertView.findViewById(R.id.cb_select);
		final int pos = position;
		tv_cat.setText("" + catList.get(pos).getName());
		Log.e("name", "" + catList.get(pos).getName());
		// The background is set on every bind, selected or not, so a recycled row never carries
		// another row's highlight.
		if (selectedState[pos]) {
			llmain.setBackgroundResource(R.drawable.selected_box);
		} else {
			llmain.setBackgroundResource(R.drawable.unselected_box);
		}
		llmain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles this row's flag and redraws the list so getView repaints the background;
				// for example, tapping row 2 twice leaves selectedState[2] false.
				if (selectedState[pos]) {
					selectedState[pos] = false;
				} else {
					selectedState[pos] = true;
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

}
