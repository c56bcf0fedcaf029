/*
 * Exposes two methods to page script in a WebView through @JavascriptInterface, both reading the
 * default shared preferences of the linked VSign activity. getVersion returns the static forced
 * override when it is non-empty and otherwise a stored string, defaulting to "unknown";
 * getVersionCode returns a stored int, defaulting to -1.
 */
package com.zaltetra.vsignandroid;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.preference.PreferenceManager;

public class JavaScriptHandler {
    // Static parameter
    private static final String LOGTAG = "JavaScriptHandler";

    // Linked Activity
    VSign parentActivity;

    /**
     * The activity is the Context for every preference lookup, so it must be non-null before any
     * script calls in.
     */
    public JavaScriptHandler(VSign activity) {
        parentActivity=activity;
    }

    @JavascriptInterface
    public String getVersion() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        String wsversion;

        // Use the forced version override when it is set
        if ( VSign.FORCEDVERSIONOVERRIDE != null && VSign.FORCEDVERSIONOVERRIDE.length() > 0 )
            wsversion = VSign.FORCEDVERSIONOVERRIDE;
        else
            wsversion = prefs.getString(VSign.PROPERTY_VERSION_ID, "unknown");

        return wsversion;
    }

    @JavascriptInterface
    public Integer getVersionCode()
    {
        Integer codeid = -1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        codeid = prefs.getInt(VSign.PROPERTY_VERSION_CODE, codeid);
        return codeid;
    }
}
