/*
 * Base class for Robolectric tests of VSign. Before each test, freshProcess sets VSign's and
 * VSignClient's static fields back, drops the LocalBroadcastManager singleton and any recorded
 * scripts, and opens the default preferences. A test then calls launch, launchWith or
 * chooseOrganisation; only after that are controller and the page helpers usable. pressButton and
 * idle drain the main looper, so work that the activity posts has finished before the test
 * asserts.
 */
package com.zaltetra.vsignandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts VSign as a phone's launcher does, with the app's static state as a fresh process has it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VSignTestCase.RecordingWebView.class)
public abstract class VSignTestCase {
    static final String MUHC = "https://vsign.muhc.example";
    static final String CHUM = "https://vsign.chum.example";

    /** Keeps every script the page is given, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView in the process, so freshProcess must clear it or a
         * test would see an earlier test's scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the script on keeps ShadowWebView's own last-script record and callback
            // handling working as before.
            super.evaluateJavascript(script, callback);
        }
    }

    SharedPreferences prefs;
    ActivityController<VSign> controller;

    @Before
    public void freshProcess() throws Exception {
        // These statics survive from one test to the next in the same JVM, so each is set back
        // before any activity is built.
        VSign.fcmRegId = null;
        VSign.shouldRegisterId = true;
        VSign.registerSuccess = false;
        VSign.fromNotification = false;
        VSign.shouldUpdateBadge = false;
        VSign.currentBadge = "";
        VSign.ISFIRSTTIMELOAD = false;
        VSign.FORCEDVERSIONOVERRIDE = null;
        VSign.NeedRefresh = false;
        VSign.setForeground(false);
        VSign.mFilePathCallback = null;
        VSign.mUploadMessage = null;
        // Set by reflection because the test cannot reach these fields directly; a renamed field
        // throws NoSuchFieldException here and fails every test.
        for (String name : new String[]{"currentPageIn", "messageDetailId"}) {
            Field field = VSignClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // One application per process: no receiver of an earlier test's activity stays registered
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the singleton nulled, the next getInstance call builds a new manager for this
        // test's application.
        broadcasts.set(null, null);
        RecordingWebView.scripts.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    VSign launch(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the returned activity is already on screen.
        controller = Robolectric.buildActivity(VSign.class,
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Leaves the start's permission request out of what a test sees started next
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
        }
        return controller.get();
    }

    VSign launch() {
        return launch(new Intent());
    }

    /** A later launch, with organisation index as chosen in the setup dialog. */
    VSign launchWith(int index, String server) {
        // commit writes synchronously, so the values are stored before the activity reads them
        // during launch.
        prefs.edit().putInt(VSign.PROPERTY_TARGET_ID, index).putString(VSign.PROPERTY_TARGET_SERVER, server).commit();
        return launch();
    }

    /** First run: picks the organisation at index in the setup dialog and presses OK. */
    VSign chooseOrganisation(int index) {
        VSign activity = launch();
        // Needs the setup dialog that a first launch shows; if no dialog was shown, dialog() gives
        // null and this throws.
        shadowOf(dialog()).clickOnItem(index);
        pressButton(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    static WebView webView(VSign activity) {
        return activity.findViewById(R.id.WebView);
    }

    static ShadowWebView page(VSign activity) {
        return shadowOf(webView(activity));
    }

    static VSignClient client(VSign activity) {
        // The cast fails if the page's client is anything other than a VSignClient.
        return (VSignClient) page(activity).getWebViewClient();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pressButton(int which) {
        // Idling afterwards runs the handlers the click posted before the caller continues.
        dialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
