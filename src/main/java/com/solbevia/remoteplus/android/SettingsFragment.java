/*
 * Shows the app's preference screen: it loads one of two preference resources, sets the language
 * values and version title, and sends clicks on the version entry to an update check. While
 * resumed it listens to shared preference changes, applying a new language by recreating the
 * activity, and closing the activity after a front style choice that was requested through the
 * askFrontStyle extra. The update check calls UpdateChecker on a new thread and posts the
 * resulting dialog to the main handler.
 */
package com.solbevia.remoteplus.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.storage.SettingsBase;

import com.solbevia.remoteplus.android.laf.FrontStylePreference;
import com.solbevia.remoteplus.android.update.UpdateChecker;

import java.util.Locale;

import remoteplus.android.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(DeviceImages.isFeatureEnabled() ? R.xml.preferences_incstyle : R.xml.preferences);
        ListPreference languagePrefs = (ListPreference)findPreference("language");
        // Set in code, these values line up by index with the entries declared in the loaded
        // resource.
        languagePrefs.setEntryValues(new String[] { "", "en", "nl"});

        findPreference("version").setTitle(getResources().getString(R.string.app_name)+" 1.2.13");

        // The version entry and the front style preference get this fragment as their click
        // listener; a click on the version entry checks for updates.
        findPreference("version").setOnPreferenceClickListener(this);
        FrontStylePreference prefs = (FrontStylePreference)findPreference("front_style");
        // The listener is set only when the loaded resource contains a front_style preference.
        if (prefs != null)
            prefs.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered in onResume, so changes are handled only while the
        // screen is in front.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the version key is handled; any other click, front_style included, returns false so
        // the preference's own click handling still runs.
        switch (preference.getKey())
        {
            case "version":
                return checkForUpdates();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // An askFrontStyle extra on the activity's intent forces the front style choice each time
        // the screen resumes.
        if (getActivity().getIntent().hasExtra("askFrontStyle"))
        {
            ((FrontStylePreference)findPreference("front_style")).forceChoice();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key)
        {
            case "language":
                // An empty language value falls back to the JVM's user.language property.
                Locale locale = (SettingsBase.getString("language").length() > 0 ? new Locale(SettingsBase.getString("language")) : new Locale(System.getProperty("user.language")));
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = Locale.getDefault();
                getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
                // Recreating the activity reloads every string under the updated configuration.
                getActivity().recreate();
                break;

            case "front_style":
                // When the screen was opened only to ask for a front style, the activity closes
                // once a choice is stored.
                if (getActivity().getIntent().hasExtra("askFrontStyle"))
                    getActivity().finish();
                break;
        }
    }

    /**
     * Returns true at once so the click counts as handled, while the check runs on a new thread
     * and UpdateChecker.getLatestVersion() does not block the UI thread.
     */
    private boolean checkForUpdates()
    {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(SettingsBase.getString("http_update_url")+"?id=0"));
                        startActivity(browserIntent);
                        dialog.cancel();
                    }
                };

                final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };

                // Results 1, 2 and 3 offer a yes or no prompt that can open the update page, 0
                // reports that no update exists, and any other value reports a connection error.
                switch (UpdateChecker.getLatestVersion())
                {
                    case 0:
                        builder.setMessage(R.string.update_not_available);
                        builder.setNeutralButton(R.string.ok, noListener);
                        // The builder is filled on the worker thread, but create and show are
                        // posted to the main handler so the dialog is built and displayed on the
                        // UI thread.
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                        break;

                    case 1:
                        builder.setMessage(R.string.update_available_major);
                        builder.setPositiveButton(R.string.yes, yesListener);
                        builder.setNegativeButton(R.string.no, noListener);
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                        break;
                    case 2:
                        builder.setMessage(R.string.update_available_minor);
                        builder.setPositiveButton(R.string.yes, yesListener);
                        builder.setNegativeButton(R.string.no, noListener);
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                        break;
                    case 3:
                        builder.setMessage(R.string.update_available_micro);
                        builder.setPositiveButton(R.string.yes, yesListener);
                        builder.setNegativeButton(R.string.no, noListener);
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                        break;
                    default:
                        builder.setMessage(R.string.update_connect_error);
                        builder.setNeutralButton(R.string.ok, noListener);
                        RemotePlusApp.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                builder.create().show();
                            }
                        });
                }
            }
        });
        t.start();
        return true;
    }
}
