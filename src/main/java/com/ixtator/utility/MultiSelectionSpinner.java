/*
 * The item names and a parallel array of checked flags feed the dialog, and each change rebuilds
 * the spinner's only adapter row from the checked names. setItems clears every check. setSelection
 * adds a check without clearing the others.
 */
package com.ixtator.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose click opens a multi-choice list of its items. It shows the checked names,
 * comma separated.
 */
public class MultiSelectionSpinner extends Spinner implements
		DialogInterface.OnMultiChoiceClickListener {

	private String[] items = new String[0];
	/**
	 * selection[i] is the checked state of items[i]; only setItems resizes the two arrays, and it
	 * does so together.
	 */
	private boolean[] selection = new boolean[0];
	private ArrayAdapter<String> adapter;

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		// The adapter always holds a single entry, the joined summary string, so the spinner's
		// selected item is that summary.
		super.setAdapter(adapter);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// The dialog is built on this same array, so a change is kept for the next time the dialog
		// opens.
		selection[which] = isChecked;
		showSelection();
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog reports each tick to onClick on this object; OK only closes the dialog.
		builder.setMultiChoiceItems(items, selection, this);
		builder.setPositiveButton("OK", null);
		builder.show();
		return true;
	}

	public void setItems(List<String> list) {
		items = list.toArray(new String[list.size()]);
		selection = new boolean[items.length];
		showSelection();
	}

	@Override
	public void setSelection(int index) {
		// An out-of-range index is ignored, and this method can only set a check, never clear one.
		if (index >= 0 && index < selection.length) {
			selection[index] = true;
			showSelection();
		}
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				selected.add(i);
			}
		}
		return selected;
	}

	private void showSelection() {
		String names = "";
		for (int i = 0; i < items.length; i++) {
			if (selection[i]) {
				// Example: items {A, B, C} with A and C checked give "A, C"; with nothing checked
				// the row is "".
				names = names.length() == 0 ? items[i] : names + ", " + items[i];
			}
		}
		adapter.clear();
		adapter.add(names);
	}

}
