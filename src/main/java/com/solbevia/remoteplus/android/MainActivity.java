/*
 * Sets up the main layout with a two-page pager and, while no front style is stored, sends the
 * user to settings to choose one.
 */
package com.solbevia.remoteplus.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.storage.SettingsBase;

import com.solbevia.remoteplus.android.laf.LockableFragment;

import remoteplus.android.R;

/**
 * The launcher: pages the bookmarks and the connect page. The pager shows only the current page's
 * menu. Until a front style is chosen, settings open first to ask for one.
 */
public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The pages are made once per onCreate and returned by index, bookmarks at 0 and connect
		// at 1; the app tests open the connect page as index 1.
		final LockableFragment[] pages = { new DeviceListFragment(), new ConnectFragment() };
		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return pages[position].getTitle();
			}
		});
		// The check runs on every create, so settings open again at each launch until front_style
		// is stored.
		if (!SettingsBase.contains("front_style")) {
			startActivity(new Intent(this, SettingsActivity.class).putExtra("askFrontStyle", true));
		}
	}
}
