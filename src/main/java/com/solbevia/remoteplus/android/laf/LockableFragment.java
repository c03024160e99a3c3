package com.solbevia.remoteplus.android.laf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import app.storage.SettingsBase;
import app.emu.DefaultConnectionFactory;
import app.discovery.DiscoveryController;

public abstract class LockableFragment extends Fragment {
	
	private boolean	orientationLocked	= false;
	
	private int		savedOrientation;
	
	private boolean menuReady;
	
	/** Fills the menu once the fragment has been resumed. */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		if (menuReady && menu != null)
			populateMenu(menu);
	}

    /** Releases a locked orientation when the fragment stops. */
    @Override
    public void onStop()
    {
    	super.onStop();
    	if (orientationLocked) unlockOrientation();
    }
	
	/** Stops discovery while this fragment is not in the foreground. */
	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the start in onResume, as in LockableActivity.
		DiscoveryController.stop();
	}

	/** Restarts discovery, applies the chosen language and refreshes the content. */
	@Override
	public void onResume()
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
		getActivity().getResources().updateConfiguration(config,
			getActivity().getResources().getDisplayMetrics());
        // This runs after the locale change so that refreshed views use the new language.
        refreshContent();
        // Set last, so the menu is only filled once the content has been refreshed.
        menuReady = true;
	}

	/** The page title under which the launcher shows this fragment. */
	public abstract String getTitle();

	/** Called on every resume to refresh the content. */
	protected abstract void refreshContent();
	
	/** Fills the given menu. */
	protected abstract void populateMenu(Menu menu);

	public void lockOrientation()
	{
		// A second lock is ignored, so savedOrientation keeps the value from before the first lock
		// and unlockOrientation restores that value.
		if (orientationLocked) return;
		orientationLocked = true;
		savedOrientation = getActivity().getRequestedOrientation();
		// This pins landscape only when the current configuration is landscape. Any other
		// orientation value, including undefined, gets portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void unlockOrientation()
	{
		if (!orientationLocked) return;
		orientationLocked = false;
		getActivity().setRequestedOrientation(savedOrientation);
	}
}
