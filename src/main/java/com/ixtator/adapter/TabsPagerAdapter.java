/*
 * Supplies the four pages of a swipe pager: index 0 is the send page, 1 the settings page and 2
 * the reports page. Every other index gets the next-call reports page, and because getCount is
 * fixed at four, only index 3 reaches that branch.
 */
package com.ixtator.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixtator.fragments.NextCallReportsFragment;
import com.ixtator.fragments.ReportsFragment;
import com.ixtator.fragments.SendFragment;
import com.ixtator.fragments.SettingsFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new SendFragment();
		case 1:
			return new SettingsFragment();
		case 2:
			return new ReportsFragment();
		default:
			return new NextCallReportsFragment();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}

}
