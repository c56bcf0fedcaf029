/*
 * Runs VSign under Robolectric as the launcher would and prints either the page it loaded or, when
 * none was loaded, the title and organisation list of the latest alert dialog. An optional
 * vsign.server system property is first written to the default preferences with the virtual target
 * id, so the activity starts straight on that server.
 */
package com.zaltetra.vsignandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts VSign as a phone's launcher does and prints what its screen then shows:
 * mvn -B test -Dtest=VSignExample -Dvsign.server=https://your.vsign.server
 * Without -Dvsign.server no server is stored: the first run's setup dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VSignExample {

    @Test
    public void start() {
        // The empty default means no property was given, so nothing is stored and the first run's
        // dialog appears.
        String server = System.getProperty("vsign.server", "");
        if (!server.isEmpty()) {
            // Stored as the setup dialog stores a server typed in as #vs=<server>
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt(VSign.PROPERTY_TARGET_ID, VSign.PROPERTY_VIRTUAL_TARGET_ID)
                    .putString(VSign.PROPERTY_TARGET_SERVER, server).commit();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, post-create, resume and visible, so the first load or the
        // setup dialog has happened before the views are read.
        VSign vsign = Robolectric.buildActivity(VSign.class, launcher).setup().get();

        String page = shadowOf((WebView) vsign.findViewById(R.id.WebView)).getLastLoadedUrl();
        // A null last URL means no page was loaded, so the latest dialog is printed instead.
        if (page != null) {
            System.out.println("VSign shows the page " + page);
        } else {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("VSign shows the dialog \"" + shadowOf(dialog).getTitle() + "\" with the organisations "
                    + String.join(", ", shadowOf(dialog).getItems()));
        }
    }
}
