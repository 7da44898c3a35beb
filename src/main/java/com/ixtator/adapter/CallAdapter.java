/*
 * Binds a list of RecentCallModel entries to rows, one raw_call layout per row, each showing a
 * name, a number and an icon chosen from the call type. The adapter keeps a reference to the list
 * it was given rather than a copy, so changes to that list show after the next redraw.
 */
package com.ixtator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtator.R;
import com.ixtator.models.RecentCallModel;

import java.util.ArrayList;
import java.util.Arrays;

public class CallAdapter extends BaseAdapter {

	private Context con;
	private LayoutInflater inflater = null;
	private ArrayList<RecentCallModel> callList = new ArrayList<RecentCallModel>();
	public static boolean[] selectedState;

	public CallAdapter(Context context, ArrayList<RecentCallModel> callList) {
		this.callList = callList;
		this.con = context;
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The array is static, so each new CallAdapter replaces the one that every other user of
		// the class sees; it is sized to the list and cleared.
		selectedState = new boolean[this.callList.size()];
		Arrays.fill(selectedState, false);
	}

	@Override
	public int getCount() {
		return callList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return callList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are and only fresh rows are inflated, so the values set
		// below overwrite what the row showed before.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_call, parent, false);
		}
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		TextView tv_number = (TextView) convertView
				.findViewById(R.id.tv_number);
		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_sign);
		String type = callList.get(position).getType();
		// Type matching ignores case. A null type or any other type sets no image, so the icon
		// keeps whatever the layout or the recycled row last held.
		if (type != null) {
			if (type.equalsIgnoreCase("OUTGOING")) {
				iv_icon.setImageResource(R.drawable.outgoung);
			} else if (type.equalsIgnoreCase("INCOMING")) {
				iv_icon.setImageResource(R.drawable.incoming);
			} else if (type.equalsIgnoreCase("MISSED")) {
				iv_icon.setImageResource(R.drawable.missed_call);
			}
		}
		// Concatenating with an empty string turns a null name or phone into the text null instead
		// of throwing.
		tv_name.setText("" + callList.get(position).getName());
		tv_number.setText("" + callList.get(position).getPhone());
		return convertView;
	}

}
