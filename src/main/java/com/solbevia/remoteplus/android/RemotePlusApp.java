/*
 * Sets up process-wide state when the application starts. It keeps the application context, a
 * Handler, the package name and the version code in static fields for the static getters, which
 * return null or 0 until onCreate has run. It then selects AppSettings for SettingsBase, loads the
 * server registry, prepares the password dialog views and starts discovery.
 */
package com.solbevia.remoteplus.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import app.storage.AppSettings;
import app.storage.SettingsBase;
import app.emu.DefaultConnectionFactory;
import app.discovery.DiscoveryController;

import com.solbevia.remoteplus.android.server.ServerRegistry;
import com.solbevia.remoteplus.android.laf.PasswordDialog;

public class RemotePlusApp extends Application {
	private static Context appContext;
	private static Handler mainHandler;
	private static String packageName;
	private static int versionCode;

	public static Context getAppContext() {
		return appContext;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	public static String getAppPackage() {
		return packageName;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	@Override public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Without a Looper argument the Handler binds to the calling thread's looper;
		// Application.onCreate runs on the main thread.
		mainHandler = new Handler();
		packageName = appContext.getPackageName();
		try {
			versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, versionCode stays 0.
			e.printStackTrace();
		}
		SettingsBase.setImplementation(AppSettings.class);
		ServerRegistry.getInstance().load();
		PasswordDialog.initViews(appContext);
		DiscoveryController.start(new DefaultConnectionFactory());
	}
}
