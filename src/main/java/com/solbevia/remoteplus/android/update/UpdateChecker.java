/*
 * Fetches the version file named in the settings over HTTP, with both timeouts also read from the
 * settings. On a 200 answer it picks the body's charset from the Content-Type header and lets
 * VersionXmlHandler parse the XML, returning its level. A failed request, a parse error or any
 * other status gives 4.
 */
package com.solbevia.remoteplus.android.update;

import android.util.Xml;
import android.util.Xml.Encoding;

import app.storage.SettingsBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Reads the published version file and reports whether an update is available. */
public class UpdateChecker {
	
	/** @return 1 for a major, 2 for a minor or 3 for a micro update, 0 if none
	 *		applies, or 4 if the version file could not be read. */
	public static int getLatestVersion()
	{
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpParams params = httpClient.getParams();
	        // These are in milliseconds: the first limits connecting, the second limits waiting
	        // for data on the open socket.
	        HttpConnectionParams.setConnectionTimeout(params, SettingsBase.getInt("http_connection_timeout"));
	        HttpConnectionParams.setSoTimeout(params, SettingsBase.getInt("http_so_timeout"));
			
			HttpGet getRequest = new HttpGet(SettingsBase.get("http_version_file").toString());
			HttpResponse response = httpClient.execute(getRequest);
			HttpEntity entity = response.getEntity();
	    	
	    	// Any status other than 200 skips the body and falls through to 4.
	    	if (response.getStatusLine().getStatusCode() == 200)
	    	{
	    		Encoding encoding = parseEncoding(response.getFirstHeader("Content-Type"));
	    		VersionXmlHandler xmlParser = new VersionXmlHandler();
				Xml.parse(entity.getContent(), encoding, xmlParser);
				// A file with no matching update element yields 0 here.
				return (xmlParser.getUpdateLevel());
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

		// the request failed or the server did not answer with 200
	    return (4);
	}
	
	private static Encoding parseEncoding(Header header)
	{
	    // With no Content-Type header, US-ASCII is assumed.
	    if (header == null)
	        return (Encoding.US_ASCII);

	    String charset = header.getValue();
	    Matcher matcher = Pattern
	            .compile("charset\\s*=\\s*([-_a-zA-Z0-9]+)")
	            .matcher(charset);

	    if (!matcher.find())
	        return (Encoding.US_ASCII);

	    // Separators are dropped and case is unified, so "text/xml; charset=utf-8" gives "utf-8",
	    // then "UTF8", which maps to UTF_8; "ISO-8859-1" becomes "ISO88591".
	    charset = matcher.group(1).replace("_", "").replace("-", "").toUpperCase();
	    if (charset.equals("UTF8"))
	        return (Encoding.UTF_8);
	    if (charset.equals("USASCII"))
	        return (Encoding.US_ASCII);
	    if (charset.equals("ASCII"))
	        return (Encoding.US_ASCII);
	    if (charset.equals("ISO88591"))
	        return (Encoding.ISO_8859_1);
	    if (charset.equals("UTF16"))
	        return (Encoding.UTF_16);
	    // Any charset not listed above also falls back to US-ASCII.
	    return (Encoding.US_ASCII);
	}
}
