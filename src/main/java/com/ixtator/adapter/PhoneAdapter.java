/*
 * Backs an Android list of phone contacts, showing each contact's name and phone in the platform's
 * two-line row, and narrows the rows with a case-insensitive substring filter. allList holds every
 * contact given at construction. phoneList holds the rows now on screen. The filter always
 * searches allList, then replaces phoneList and tells the list to redraw, so each new query starts
 * from the full set rather than from the last result.
 */
package com.ixtator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixtator.utility.General;
import com.ixtator.utility.PhoneContact;

import java.util.ArrayList;

public class PhoneAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater = null;
	/**
	 * Full set that every filter pass searches; nothing in this class replaces it after
	 * construction.
	 */
	private ArrayList<PhoneContact> allList = new ArrayList<PhoneContact>();
	/**
	 * Rows currently shown; getCount, getItem, getContact and getView all index into it, so
	 * positions are positions in the filtered rows.
	 */
	private ArrayList<PhoneContact> phoneList = new ArrayList<PhoneContact>();

	public PhoneAdapter(Context context, ArrayList<PhoneContact> phoneList) {
		if (phoneList != null) {
			// Both fields refer to the caller's own list object, so they start out identical; with
			// a null argument both keep their empty lists.
			this.allList = phoneList;
			this.phoneList = phoneList;
		}
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return phoneList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return phoneList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the row position, so the same contact can get a different id after
		// filtering.
		return arg0;
	}

	public PhoneContact getContact(int position) {
		return phoneList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the two-line layout, so only a fresh row is inflated.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2,
					parent, false);
		}
		TextView tv_name = (TextView) convertView.findViewById(android.R.id.text1);
		TextView tv_number = (TextView) convertView.findViewById(android.R.id.text2);
		// String concatenation turns a null name or phone into the text "null".
		tv_name.setText("" + phoneList.get(position).getName());
		tv_number.setText("" + phoneList.get(position).getPhone());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// An empty constraint matches every contact, because any string contains "", so
				// clearing the query restores the full list.
				String filterString = constraint.toString().toLowerCase();
				ArrayList<PhoneContact> nlist = new ArrayList<PhoneContact>();
				for (int i = 0; i < allList.size(); i++) {
					PhoneContact contact = allList.get(i);
					// Example: the query "984" matches a contact whose phone is "9845012345" even
					// when the name does not match.
					if (General.CheckNull(contact.getName()).toLowerCase().contains(filterString)
							|| General.CheckNull(contact.getPhone()).toLowerCase().contains(filterString)) {
						nlist.add(contact);
					}
				}
				FilterResults results = new FilterResults();
				results.values = nlist;
				results.count = nlist.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Android runs publishResults on the UI thread, so phoneList is swapped and the
				// list is notified there.
				phoneList = (ArrayList<PhoneContact>) results.values;
				notifyDataSetChanged();
			}
		};
	}

}
