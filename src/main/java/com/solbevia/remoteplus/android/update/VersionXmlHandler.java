/*
 * Walks the version XML as SAX events and finds the update level for the installed app. Each app
 * element is checked against the installed package and version code; a mismatch marks its contents
 * to be skipped until that app's end tag clears the mark. An update element inside a matching app
 * sets the level from its diff attribute, and the first nonzero level stops all further handling.
 */
package com.solbevia.remoteplus.android.update;

import com.solbevia.remoteplus.android.RemotePlusApp;

import app.log.Log;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class used by the XML parser to decode app version
 * information.
 */
public class VersionXmlHandler extends DefaultHandler {
	
	private boolean	appMismatch	= false;
	
	private int		updateLevel	= 0;
	
	public int getUpdateLevel()
	{
		return (updateLevel);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
	{
		// Once a level is found, later elements are ignored, so the first matching update wins.
		if (updateLevel > 0) return;
		
		if ("app".equals(name)) {
			if (appMismatch) appMismatch = false;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attrs)
	{
		if (updateLevel > 0) return;
		
		if ("app".equals(name)) {
			
			/* Entries for another package or outside the installed version
			 * range are skipped. */
			String installedPackage = RemotePlusApp.getAppPackage(), packageName = attrs.getValue("packageName");
			int versionCode = RemotePlusApp.getVersionCode();
			
			int min, max;
			
			try {
				min = Integer.parseInt(attrs.getValue("minVersion"));
			} catch (NumberFormatException nfe) {
				// A missing or non-numeric minVersion counts as 0; Integer.parseInt also throws
				// NumberFormatException on null.
				min = 0;
			}
			
			try {
				max = Integer.parseInt(attrs.getValue("maxVersion"));
			} catch (NumberFormatException nfe) {
				// A missing maxVersion becomes 0, so any version code above 0 falls outside the
				// range and the app entry is skipped.
				max = 0;
			}
			
			if (installedPackage.equals(packageName) && versionCode >= min && versionCode <= max)
				System.out.print(packageName + ": ");
			else
				appMismatch = true;
			
		} else if ("update".equals(name))
		{
			// Updates listed under another package or version range are ignored.
			if (appMismatch) return;
			
			String level = attrs.getValue("diff");
			
			Log.log(level + " update available", Log.LEVEL_WARN);
			
			// An unknown diff value leaves the level at 0, so later update elements are still
			// read.
			if ("major".equals(level))
				updateLevel = 1;
			else if ("minor".equals(level))
				updateLevel = 2;
			else if ("micro".equals(level))
				updateLevel = 3;
			else
				updateLevel = 0;
		}
	}
}
