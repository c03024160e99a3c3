package com.solbevia.remoteplus.android.laf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import java.util.Locale;

import app.storage.SettingsBase;
import app.emu.DefaultConnectionFactory;
import app.discovery.DiscoveryController;

public abstract class LockableActivity extends Activity {
	
	private boolean	orientationLocked	= false;
	
	private int		savedOrientation;
	
	protected boolean menuReady;
	
	public void unlockOrientation()
	{
		if (!orientationLocked) return;
		orientationLocked = false;
		setRequestedOrientation(savedOrientation);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupViews();
	}
	
	/** Rebuilds the options menu each time it opens, once the activity has been resumed. */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// menuReady is set at the end of onResume, so a menu opened before the first resume keeps
		// what was built originally. Clearing the menu first stops items from being added twice.
		if (menuReady && menu != null)
		{
			menu.clear();
			onCreateOptionsMenu(menu);
		}
		return (super.onMenuOpened(featureId, menu));
	}
	
	/** Stop discovery while this screen is not in the foreground. */
	@Override
	protected void onPause()
	{
		super.onPause();
		// This is paired with the start in onResume, so discovery runs only while this screen is
		// resumed.
		DiscoveryController.stop();
	}
	
	/** Restart discovery, apply the chosen language and refresh the content. */
	@Override
	protected void onResume()
	{
		super.onResume();
		
        DiscoveryController.start(new DefaultConnectionFactory());
        
		// An empty language setting falls back to the JVM's user.language.
		Locale locale = !"".equals(SettingsBase.getString("language"))
				? new Locale(SettingsBase.getString("language"))
				: new Locale(System.getProperty("user.language"));
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = Locale.getDefault();
		// The locale is applied before refreshContent so that the refreshed views pick up strings
		// in the new language.
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

        refreshContent();
        // Set last, so the menu is not rebuilt until the content has been refreshed.
        menuReady = true;
	}

	/** Releases a locked orientation when the activity stops. */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	if (orientationLocked) unlockOrientation();
    }
	
	/** Called on every resume to refresh the content. */
	protected abstract void refreshContent();
	
	/** Called from {@link #onCreate(Bundle)} to set up the views. */
	protected abstract void setupViews();
}
