/*
 * Shows the settings screen by inflating its layout; it holds no logic of its own.
 */
package com.solbevia.remoteplus.android;

import android.app.Activity;
import android.os.Bundle;

import remoteplus.android.R;

public class SettingsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
	}
}
