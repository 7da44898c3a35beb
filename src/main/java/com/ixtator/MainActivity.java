/*
 * Hosts a four-page ViewPager backed by TabsPagerAdapter and mirrors it with four icon-only action
 * bar tabs, keeping the two in step both ways. A swipe selects the matching tab. Choosing a tab
 * moves the pager and swaps that tab to a highlighted icon, and leaving a tab restores its plain
 * icon. Activity results are forwarded to the fragment found under the pager's id, and destroying
 * the activity resets the static sort fields on XMLParser.
 */
package com.ixtator;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;

import com.ixtator.adapter.TabsPagerAdapter;
import com.ixtator.utility.XMLParser;

public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	public static boolean isSent = false;
	// Tab titles
	private String[] tabs = { "Send", "Setting", "Report", "Next Call Report" };
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			// Window features must be requested before setContentView. The overlay lets the pager
			// draw under the action bar, whose backgrounds are then made fully transparent.
			getWindow().requestFeature(
					Window.FEATURE_ACTION_BAR_OVERLAY);
			setContentView(R.layout.activity_main);
			viewPager = (ViewPager) findViewById(R.id.pager);
			actionBar = getActionBar();
			mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));			
			// Tabs are added in pager order because a tab's position is used directly as the page
			// index. The fourth tab reuses the settings icon.
			actionBar.addTab(actionBar.newTab().setIcon(R.drawable.send_icon)
					.setTabListener(this));
			actionBar.addTab(actionBar.newTab().setIcon(R.drawable.settingicon)
					.setTabListener(this));
			actionBar.addTab(actionBar.newTab().setIcon(R.drawable.report_icon)
					.setTabListener(this));
			actionBar.addTab(actionBar.newTab()
					.setIcon(R.drawable.settingicon).setTabListener(this));
	
			viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// on changing the page
							// make respected tab selected
							actionBar.setSelectedNavigationItem(position);
						}
	
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
	
						}
	
						@Override
						public void onPageScrollStateChanged(int arg0) {
	
						}
					});
	
		
	}
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// on tab selected
		int pos = tab.getPosition();
		// Moving the pager fires onPageSelected, which selects the same tab again. Selecting the
		// current tab calls onTabReselected rather than this method, so the two listeners do not
		// loop.
		viewPager.setCurrentItem(pos);
		
		if (pos == 0) {
			tab.setIcon(R.drawable.selected_send_icon);
		} else if (pos == 1) {
			tab.setIcon(R.drawable.selected_setting_icon);
		} else if (pos == 2) {
			tab.setIcon(R.drawable.selected_report_icon);
		} else {
			tab.setIcon(R.drawable.selected_setting_icon);
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		int pos = tab.getPosition();
		
		if (pos == 0) {
			tab.setIcon(R.drawable.send_icon);
		} else if (pos == 1) {
			tab.setIcon(R.drawable.settingicon);
		} else if (pos == 2) {
			tab.setIcon(R.drawable.report_icon);
		} else {
			tab.setIcon(R.drawable.settingicon);
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pager);
		// The fragment receives the result before the superclass does.
		fragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared sort order and sort field so the next run starts from "desc" and
		// "read".
		XMLParser.orderis="desc";
		XMLParser.sortby="read";
		Log.e("app destroy", "app destroy");
	}

}
