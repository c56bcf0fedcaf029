/*
 * Robolectric tests of how VSign picks its server: the setup dialog on a first run, organisation
 * picks and a typed #vs= custom server stored in the default preferences, migration of the older
 * single-string setting, the About dialog that reuses the same list, and the Refresh menu item.
 * Each test reads the outcome from prefs and from the WebView's last loaded URL, which is how the
 * asserts tell what the activity decided.
 */
package com.zaltetra.vsignandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** The server setup dialog, later launches, old settings, About and Refresh. */
public class ServerChoiceTest extends VSignTestCase {

    @Test
    public void firstRunShowsTheSetupDialogWithOkOnly() {
        // With nothing stored, the dialog offers the two organisations and a text field with no
        // Cancel; OK with nothing chosen or typed stores nothing and loads no page.
        VSign activity = launch();
        AlertDialog setup = dialog();
        assertEquals("Initial config", shadowOf(setup).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"MUHC", "CHUM"}, shadowOf(setup).getItems());
        assertEquals(EditText.class, shadowOf(setup).getView().getClass());
        assertEquals(View.GONE, setup.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.contains(VSign.PROPERTY_TARGET_ID));
        assertNull(page(activity).getLastLoadedUrl());
    }

    @Test
    public void choosingAnOrganisationStoresItAndLoadsItsUserTool() {
        // A pick stores the index, server, SSID and Wi-Fi user, then opens the server's UserTool
        // index with the intel theme rather than VSign/index.jsf.
        VSign activity = chooseOrganisation(1);

        assertEquals(1, prefs.getInt(VSign.PROPERTY_TARGET_ID, -1));
        assertEquals(CHUM, prefs.getString(VSign.PROPERTY_TARGET_SERVER, null));
        assertEquals("CHUM-VSign", prefs.getString(VSign.PROPERTY_SSID, null));
        assertEquals("vsign", prefs.getString(VSign.PROPERTY_SSIDUSER, null));
        assertEquals(CHUM + "/VSignUserTool/index.jsf?theme=intel", page(activity).getLastLoadedUrl());
    }

    @Test
    public void customServerIsStoredAndLoadedAndTextThatIsNoUrlIgnored() {
        VSign activity = launchWith(0, MUHC);
        shadowOf(activity).clickMenuItem(R.id.about_title);
        ((EditText) shadowOf(dialog()).getView()).setText("#vs=not a server");
        // Only text after #vs= that parses as a URL is taken: here MUHC stays stored; the next
        // entry stores the URL, sets the virtual target id and loads its VSign index.
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MUHC, prefs.getString(VSign.PROPERTY_TARGET_SERVER, null));

        shadowOf(activity).clickMenuItem(R.id.about_title);
        ((EditText) shadowOf(dialog()).getView()).setText("#vs=https://vsign.test");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://vsign.test", prefs.getString(VSign.PROPERTY_TARGET_SERVER, null));
        assertEquals(VSign.PROPERTY_VIRTUAL_TARGET_ID, prefs.getInt(VSign.PROPERTY_TARGET_ID, 0));
        assertEquals("https://vsign.test/VSign/index.jsf", page(activity).getLastLoadedUrl());

        // The dialog shows the custom server again; OK without an edit changes nothing.
        shadowOf(activity).clickMenuItem(R.id.about_title);
        assertEquals("#vs=https://vsign.test", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        pressButton(AlertDialog.BUTTON_POSITIVE);
        // No reload means the unchanged OK left the page alone.
        assertEquals(0, page(activity).getReloadInvocations());
    }

    @Test
    public void laterLaunchLoadsTheStoredServerWithToolbar() {
        // A stored target skips the dialog and loads VSign/index.jsf with the toolbar visible.
        VSign activity = launchWith(1, CHUM);
        assertEquals(CHUM + "/VSign/index.jsf", page(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.myToolbar.getVisibility());
    }

    @Test
    public void oldServerSettingsMigrate() {
        // Each row: the old string value, the index it must become, and the server that index
        // loads; the old key is removed once migrated.
        String[][] cases = {{"pref_vsign_list_muhc", "0", MUHC}, {"pref_vsign_list_chum", "1", CHUM}};
        for (String[] old : cases) {
            // clear() before each launch so the last row's migrated settings do not count.
            prefs.edit().clear().putString(VSign.OLD_PROPERTY_TARGET, old[0]).commit();
            VSign activity = launch();
            assertEquals(Integer.parseInt(old[1]), prefs.getInt(VSign.PROPERTY_TARGET_ID, -1));
            assertFalse(prefs.contains(VSign.OLD_PROPERTY_TARGET));
            assertEquals(old[2] + "/VSign/index.jsf", page(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void aboutShowsTheVersionWithCancel() {
        VSign activity = launchWith(0, MUHC);
        shadowOf(activity).clickMenuItem(R.id.about_title);
        AlertDialog about = dialog();
        // About titles itself with the version, reuses the organisation list and adds Cancel;
        // picking CHUM then Cancel keeps index 0 stored.
        assertEquals("About VSign for Android version 2.31.0", shadowOf(about).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"MUHC", "CHUM"}, shadowOf(about).getItems());
        assertEquals(View.VISIBLE, about.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        shadowOf(about).clickOnItem(1);
        pressButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs.getInt(VSign.PROPERTY_TARGET_ID, -1));
    }

    @Test
    public void refreshReloadsOrLoadsTheNewlyStoredTarget() {
        VSign activity = launchWith(0, MUHC);
        // With an unchanged target Refresh reloads once; after the stored target changes, Refresh
        // loads the new server's index and the reload count stays 1.
        shadowOf(activity).clickMenuItem(R.id.refresh_title);
        idle();
        assertEquals(1, page(activity).getReloadInvocations());

        prefs.edit().putInt(VSign.PROPERTY_TARGET_ID, 1).putString(VSign.PROPERTY_TARGET_SERVER, CHUM).commit();
        shadowOf(activity).clickMenuItem(R.id.refresh_title);
        idle();
        assertEquals(1, page(activity).getReloadInvocations());
        assertEquals(CHUM + "/VSign/index.jsf", page(activity).getLastLoadedUrl());
    }
}
