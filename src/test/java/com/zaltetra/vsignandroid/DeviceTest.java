/*
 * Robolectric tests that drive a launched VSign activity through its WebChromeClient and its
 * activity callbacks, then check what the shadows recorded: started intents, toasts, Wi-Fi
 * suggestions, permission requests and the page's last loaded URL. Each test starts from
 * launchWith or chooseOrganisation and reaches the same activity through chrome, webView and page.
 * The received list collects whatever the page-side callbacks are handed, so its order is the
 * order of calls the tests assert. Some tests change static state such as Build.VERSION.SDK_INT or
 * VSign's static fields, so the order of steps inside a test matters.
 */
package com.zaltetra.vsignandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Photo upload, the page's permission requests, hospital Wi-Fi, permissions, lifecycle, alerts. */
public class DeviceTest extends VSignTestCase {
    /**
     * Collects, in call order, each value handed to a page callback: Uri arrays from the newer
     * file chooser, a Uri or null from the older one, and the granted array or the string denied
     * from a permission request. JUnit makes a new test instance per method, so each test starts
     * with an empty list.
     */
    final List<Object> received = new ArrayList<>();

    /**
     * The cast fails with ClassCastException if the page's chrome client is not VSign's own
     * vsignChromeClient.
     */
    VSign.vsignChromeClient chrome(VSign activity) {
        return (VSign.vsignChromeClient) page(activity).getWebChromeClient();
    }

    /**
     * Read from the application context, so the suggestions the activity registered show up here,
     * as the Wi-Fi tests rely on.
     */
    static WifiManager wifi(VSign activity) {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Opens the newer chooser with received::add as the callback and no FileChooserParams; the
     * assertion requires the client to return true, meaning it took the request.
     */
    void chooseFile(VSign activity) {
        assertTrue(chrome(activity).onShowFileChooser(webView(activity), received::add, null));
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndTheTakenPhotoReachesThePage() {
        // A fake camera app registered for ACTION_IMAGE_CAPTURE before launch, so a capture intent
        // can resolve and the chooser can offer it beside the gallery.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        VSign activity = launchWith(0, MUHC);
        chooseFile(activity);

        // The gallery pick travels as EXTRA_INTENT and the camera capture as the first initial
        // intent, whose EXTRA_OUTPUT is a content URI under the app's provider authority rather
        // than a file path.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VSign.INPUT_FILE_REQUEST_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        Intent takePhoto = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = takePhoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://com.zaltetra.vsignandroid.provider/"));

        // RESULT_OK with null data means the camera wrote to the output URI, so the page gets that
        // URI; the static callback is then cleared so a later result cannot reach it again.
        activity.onActivityResult(VSign.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, (Uri[]) received.get(0));
        assertNull(VSign.mFilePathCallback);

        // On API 24-29 the photo in the cache folder goes through the provider too
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so ReflectionHelpers writes it directly; the finally
        // puts the real level back even if chooseFile throws, so the rest of the test runs at the
        // true level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            chooseFile(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        takePhoto = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Only the authority is compared: the point is that the URI still comes from the app's
        // provider.
        assertEquals("com.zaltetra.vsignandroid.provider", ((Uri) takePhoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
    }

    @Test
    public void fileChooserResults() {
        VSign activity = launchWith(0, MUHC);
        chooseFile(activity);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with data delivers the picked URI as a one-element array.
        activity.onActivityResult(VSign.INPUT_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));

        chooseFile(activity);
        // A cancel reaches the page as an array holding Uri.EMPTY, not as null, as the expected
        // list below shows.
        activity.onActivityResult(VSign.INPUT_FILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);

        chooseFile(activity);
        // 7 is neither RESULT_OK nor RESULT_CANCELED; the page gets null and the user sees the
        // toast.
        activity.onActivityResult(VSign.INPUT_FILE_REQUEST_CODE, 7, null);
        assertEquals("The file could not be attached", ShadowToast.getTextOfLatestToast());

        // A second chooser finishes the first one with null
        chooseFile(activity);
        chooseFile(activity);
        // Expected in order: the picked URI, the cancel's Uri.EMPTY, null for result code 7, and
        // null for the first of the two back-to-back choosers; the second chooser is still open,
        // so nothing more has arrived.
        assertArrayEquals(new Object[]{new Uri[]{picked}, new Uri[]{Uri.EMPTY}, null, null}, received.toArray());
    }

    @Test
    public void olderFileChooserCapturesAPhotoForThePage() {
        VSign activity = launchWith(0, MUHC);
        // One callback object is used for both openFileChooser calls, so received shows every
        // value it got.
        ValueCallback<Uri> callback = received::add;
        // The older openFileChooser(ValueCallback<Uri>, String) starts the camera directly with
        // TAKE_PICTURE, writing to an IMG_ file in the public Pictures/VSign folder.
        chrome(activity).openFileChooser(callback, "image/*");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VSign.TAKE_PICTURE, capture.requestCode);
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.getPath().startsWith(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/VSign/IMG_"));

        // Two OK results in a row: the first delivers the photo URI and the second delivers
        // nothing because the callback was already used, which is why the list below has just two
        // entries.
        activity.onActivityResult(VSign.TAKE_PICTURE, Activity.RESULT_OK, null);
        activity.onActivityResult(VSign.TAKE_PICTURE, Activity.RESULT_OK, null);
        chrome(activity).openFileChooser(callback, "image/*");
        // After a fresh chooser, a cancel passes null to the page.
        activity.onActivityResult(VSign.TAKE_PICTURE, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[]{photo, null}, received.toArray());
    }

    @Test
    public void pagePermissionRequestIsGranted() {
        VSign activity = launchWith(0, MUHC);
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // The request records grant's array or the string denied; the expected list holds only an
        // array equal to the one asked, so the client granted exactly those resources once and
        // never denied.
        chrome(activity).onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(MUHC);
            }

            public String[] getResources() {
                return asked;
            }

            public void grant(String[] resources) {
                received.add(resources);
            }

            public void deny() {
                received.add("denied");
            }
        });
        assertArrayEquals(new Object[]{asked}, received.toArray());
    }

    @Test
    public void choosingAnOrganisationOffersItsWifi() {
        // Choosing organisation 0 registers one passphrase suggestion for its network and starts
        // the system add-networks screen with NEW_WIFI_REQUEST_CODE.
        VSign activity = chooseOrganisation(0);
        WifiManager wifi = wifi(activity);
        assertEquals(1, wifi.getNetworkSuggestions().size());
        assertEquals("MUHC-VSign", wifi.getNetworkSuggestions().get(0).getSsid());
        assertEquals("vsign-muhc-key", wifi.getNetworkSuggestions().get(0).getPassphrase());
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, add.intent.getAction());
        assertEquals(VSign.NEW_WIFI_REQUEST_CODE, add.requestCode);

        // The result code alone picks the toast: OK reports the network added, CANCELED reports it
        // not added.
        activity.onActivityResult(VSign.NEW_WIFI_REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals("Hospital Wi-Fi added", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(VSign.NEW_WIFI_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Hospital Wi-Fi not added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiCheckAddsEnterpriseNetworksSkipsKnownOnesAndTellsWhenWifiIsOff() {
        VSign activity = chooseOrganisation(1);
        WifiManager wifi = wifi(activity);
        // Organisation 1 gets an enterprise suggestion whose identity is the Wi-Fi user stored for
        // it.
        assertEquals("vsign", wifi.getNetworkSuggestions().get(0).getEnterpriseConfig().getIdentity());
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, shadowOf(activity).getNextStartedActivity().getAction());

        // The first check leaves the SSID asserted below stored and starts the add screen again; a
        // second check starts nothing; with Wi-Fi disabled a check only shows the toast. Results
        // are read only after idle().
        activity.testWifiConfig();
        idle();
        assertEquals("MUHC-VSign", prefs.getString(VSign.PROPERTY_SSID, null));
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.testWifiConfig();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        wifi.setWifiEnabled(false);
        activity.testWifiConfig();
        idle();
        assertEquals("Wi-Fi is off: turn it on to add the hospital network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksOnceForMissingPermissionsAndNotificationsGateRegistration() {
        // On first launch the activity asks, in one request and in this order, for the three
        // permissions not yet granted.
        VSign activity = launchWith(0, MUHC);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        // Only the POST_NOTIFICATIONS result decides shouldRegisterId: denied clears it, granted
        // sets it.
        activity.onRequestPermissionsResult(request.requestCode, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(VSign.shouldRegisterId);
        activity.onRequestPermissionsResult(request.requestCode, notifications, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(VSign.shouldRegisterId);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // The shadow is that of a new activity, so null means that launch made no request once all
        // three were granted.
        assertNull(shadowOf(launchWith(0, MUHC)).getLastRequestedPermission());
    }

    @Test
    public void lifecycle() throws Exception {
        // A leftover temporary photo in the app's external Pictures folder is created before
        // launch; launching must delete it.
        File leftOver = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), "JPEG_1_");
        assertTrue(leftOver.createNewFile());
        VSign activity = launchWith(0, MUHC);
        assertFalse(leftOver.exists());
        assertTrue(VSign.isInForeground());

        WebView view = webView(activity);
        view.loadUrl("about:blank");
        // pause then stop marks the activity as in the background; restart then resume within the
        // timeout keeps the page, so the last loaded URL stays about:blank.
        controller.pause().stop();
        assertFalse(VSign.isInForeground());
        controller.restart().resume();
        assertTrue(VSign.isInForeground());
        assertEquals("about:blank", page(activity).getLastLoadedUrl());

        controller.pause().stop();
        // Stoptime is private, so reflection backdates it to TIMEOUTSECONDS + 1 seconds before
        // now, in epoch seconds; if TIMEOUTSECONDS were 300 and now 1000, Stoptime becomes 699,
        // 301 seconds have passed, and the restart reloads the start page.
        Field stopped = VSign.class.getDeclaredField("Stoptime");
        stopped.setAccessible(true);
        stopped.set(activity, System.currentTimeMillis() / 1000 - VSign.TIMEOUTSECONDS - 1);
        controller.restart();
        assertEquals(MUHC + "/VSign/index.jsf", page(activity).getLastLoadedUrl());

        activity.onBackPressed();
        // Back does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alertOkStartsItsIntent() {
        VSign activity = launchWith(0, MUHC);
        Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The dialog shows the given title and message, and its positive button starts the intent
        // passed in.
        activity.showAlertBox("Wi-Fi", "Join the hospital network", settings);
        assertEquals("Wi-Fi", shadowOf(dialog()).getTitle().toString());
        assertEquals("Join the hospital network", shadowOf(dialog()).getMessage().toString());
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings, shadowOf(activity).getNextStartedActivity());
    }
}
