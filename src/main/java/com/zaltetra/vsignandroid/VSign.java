/*
 * Hosts a full-screen WebView that shows the pages of a server picked from a resource list or
 * typed in as a custom URL, and keeps that choice, the device id, the app version and Wi-Fi
 * settings in default shared preferences. onCreate sets up the WebView, the JavaScript bridge, the
 * notification channel, the FCM token fetch and the permission request, then either opens the
 * configuration dialog on first run or loads the saved target. Later changes do not touch the
 * WebView directly: the options menu, the configuration dialog and testWifiConfig send local
 * broadcasts, and mMessageReceiver reloads the page, applies Wi-Fi settings, or plays a sound and
 * pushes a badge to the page. Static fields carry state between the launch intent, the lifecycle
 * callbacks and the file chooser, whose pending callbacks are answered in onActivityResult.
 */
package com.zaltetra.vsignandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class VSign extends AppCompatActivity {

    public Toolbar myToolbar;
    ProgressBar myProgressBar;
    private WebView myWebView;
    /**
     * Application context, set in onCreate and used wherever this class needs a context that
     * outlives a dialog: local broadcasts, the dialog's EditText, MediaPlayer and the cache
     * directory lookups.
     */
    public static Context vsignContext;

    private boolean inPatientListing = false;
    /**
     * Set true in every onResume and false in onUserLeaveHint, so it is false only between the
     * user leaving by the home or recents button and the next resume.
     */
    private boolean externalCalledFromHere = false;
    private SharedPreferences prefs;
    Integer version_code;
    String version_id;
    /**
     * Epoch seconds, not milliseconds, recorded in onCreate and onStop; onStart subtracts it from
     * the current time to decide whether the page has gone stale.
     */
    private long Stoptime;
    /**
     * URL currently shown. It starts as about:blank and is replaced by getCurrentTarget, or by the
     * instant-messaging page when the activity is launched from a notification.
     */
    private String currentTarget = DEFAULT_TARGET_SERVER;
    private String currentTargetServer = DEFAULT_TARGET_SERVER;

    private VSignClient vSignWebClient =null;

    private static final String LOGTAG = "LOGVSignAndroid";
    public static String androidUniqueId;
    public static final String OLD_PROPERTY_TARGET = "pref_vsign_server_list";

    public static final String PROPERTY_REG_ACTION = "reg";
    public static final String DEFAULT_TARGET_SERVER = "about:blank";
    public static final String PROPERTY_TARGET_SERVER = "TargetServer";
    public static final String PROPERTY_VERSION_ID = "Versionid";
    public static final String PROPERTY_VERSION_CODE = "Versioncode";
    public static final String PROPERTY_UNIQ_DEVICE_ID = "devid";
    public static final String PROPERTY_CAMERA_USE_URL = "patientMain.jsf";
    public static final String PROPERTY_INSTANT_MSG_REF = "instantmessaging.jsf";
    public static final String PROPERTY_BADGE = "Badge";
    public static final String PROPERTY_CALLED_FROM_NOTIF = "Nofication";

    public static final String PROPERTY_TARGET_ID = "TargetId";
    public static final int PROPERTY_VIRTUAL_TARGET_ID = -9999;
    /**
     * -1 means no configuration has been chosen, 0 and up index the vsignconfigs resource arrays,
     * and PROPERTY_VIRTUAL_TARGET_ID marks a custom server. newTargetId holds the pending choice
     * from the dialog or from preferences; the refresh handler compares it with currentTargetId to
     * choose between a new load and a plain reload.
     */
    public int currentTargetId = -1;
    public int newTargetId = -1;
    public static final String PROPERTY_REG_ID_SUCCESS = "registration_id-success";
    public static final String PROPERTY_SSID = "VSSSID";
    public static final String PROPERTY_SSIDPSK = "VSSSIDPSK";
    public static final String PROPERTY_SSIDUSER = "VSSSIDUSER";

    /**
     * Actions of the local broadcasts handled by mMessageReceiver. This class sends REFRESH_NOTIF
     * and CHECKWIFI_NOTIF itself and only receives FCM_NOTIF_FORGROUND.
     */
    public static final String FCM_NOTIF_FORGROUND = "FcmNotificationBroadcastForground";
    public static final String CHECKWIFI_NOTIF = "CheckWiFi";
    public static final String REFRESH_NOTIF = "Refresh";

    public static final String NOTIFCHANNEL_ID = "VSignNotificationChanel";
    public static final String NOTIFCHANNEL_NAME = "VSign Notification";
    public static final String NOTIFCHANNEL_DESCRIPTION = "VSign clinicial notification";

    /**
     * Android vibration pattern in milliseconds, starting with an off delay: wait 100, vibrate
     * 500, pause 500, vibrate 500, pause 500, about 2.1 seconds in all. The same array serves the
     * notification channel and sendSoundVibrate.
     */
    public static final long[] vibratepattern = {100, 500, 500, 500, 500};

    public static String fcmRegId;
    /**
     * shouldRegisterId is written by both the FCM token callback and the notification permission
     * result, so whichever of the two runs last decides its value.
     */
    public static boolean shouldRegisterId = true;
    public static boolean registerSuccess = false;
    /**
     * fromNotification and currentBadge are copied from the launch intent extras in onCreate and
     * consumed once in onResume, which then resets them.
     */
    public static boolean fromNotification = false;
    public static boolean shouldUpdateBadge = false;
    public static String currentBadge = "";

    /**
     * Set true in onCreate only when no target id is stored. The refresh handler passes it as
     * ForUserTool, so after the first-run dialog the target switch loads the user tool page; it
     * keeps that value until the next onCreate.
     */
    public static boolean ISFIRSTTIMELOAD = false;
    public static String FORCEDVERSIONOVERRIDE = null;
    public static boolean NeedRefresh = false;

    /**
     * Static so isInForeground can be asked without a reference to the activity; it is true after
     * onCreate and onResume and false after onPause.
     */
    private static boolean inForground = false;

    public static boolean isInForeground(){
        return inForground;
    }
    public static void setForeground(boolean foreground){
        inForground = foreground;
    }
    /**
     * Thirty minutes in seconds. onStart reloads the target when the activity has been stopped
     * longer than this.
     */
    static final int TIMEOUTSECONDS = 1800;
    public static final boolean DEBUG = false;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // local broadcasts: foreground FCM notification, refresh and Wi-Fi check
        IntentFilter mIntentFilter = new IntentFilter();
        // One receiver handles all three actions; it is registered here before anything can send
        // to it and unregistered in onDestroy.
        mIntentFilter.addAction(FCM_NOTIF_FORGROUND);
        mIntentFilter.addAction(REFRESH_NOTIF);
        mIntentFilter.addAction(CHECKWIFI_NOTIF);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, mIntentFilter);

        createNotificationChannel();

        // Starting the clock here keeps the onStart that follows onCreate from seeing a large gap,
        // so the page is not loaded twice on launch.
        Stoptime = System.currentTimeMillis() / 1000;

        //---- get pref file and set values ----
        vsignContext = getApplicationContext();
        setContentView(R.layout.vsignlayout);
        myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // The toolbar stays hidden while the WebView and settings are built and is shown at the
        // end of onCreate.
        myToolbar.setVisibility(View.INVISIBLE);

        myWebView = findViewById(R.id.WebView);
        vSignWebClient = new VSignClient(this);
        myWebView.setWebViewClient(vSignWebClient);
        vsignChromeClient vsChrome = new vsignChromeClient();
        myWebView.setWebChromeClient(vsChrome);

        setForeground(true);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        myProgressBar = findViewById(R.id.myprogressbar);

        // Page scripts reach the JavaScriptHandler methods through a global object named
        // VSignAndroid; JavaScript must be enabled for this to have any effect.
        myWebView.addJavascriptInterface(new JavaScriptHandler(this), "VSignAndroid");
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        CookieManager.getInstance().setAcceptCookie(true);

        // LOAD_NO_CACHE makes every load go to the network instead of the WebView cache, so pages
        // always come fresh from the server.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);

        vsignContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(vsignContext);

        // ---- build info ----
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo;
            pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version_id = pinfo.versionName;
            storeKeyString(PROPERTY_VERSION_ID, version_id);
        } catch (Exception e) {}

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo;
            pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version_code = (int) PackageInfoCompat.getLongVersionCode(pinfo);
            storeKeyInt(PROPERTY_VERSION_CODE, version_code);
        } catch (Exception e) {}

        // Store ANDROID_ID as the device id.
        Context context = getApplicationContext();
        // ANDROID_ID is kept both in the static androidUniqueId and in preferences under
        // PROPERTY_UNIQ_DEVICE_ID.
        androidUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        storeKeyString(PROPERTY_UNIQ_DEVICE_ID, androidUniqueId);

        // The token arrives asynchronously, so fcmRegId may still be null after onCreate returns.
        initFCMMessaging();

        VSign.verifyPermissions(this);

        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Removes photo files left by earlier camera captures before any new chooser can write
        // there.
        deleteCachedFiles();

        // ---- remove old preferences ----
        String oldPrefConfig = prefs.getString(OLD_PROPERTY_TARGET, "");
        if (oldPrefConfig.contentEquals("pref_vsign_list_muhc")) {
            // first configuration selected, clean up old prefs.
            currentTargetId = 0;
            newTargetId = currentTargetId;
            ISFIRSTTIMELOAD = false;
            SharedPreferences.Editor editor = prefs.edit();
            storeKeyInt(PROPERTY_TARGET_ID, currentTargetId);
            editor.remove(OLD_PROPERTY_TARGET);
            editor.apply();
        }
        else if (oldPrefConfig.contentEquals("pref_vsign_list_chum")) {
            currentTargetId = 1;
            newTargetId = currentTargetId;
            ISFIRSTTIMELOAD = false;
            storeKeyInt(PROPERTY_TARGET_ID, currentTargetId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(OLD_PROPERTY_TARGET);
            editor.apply();
        }

        // Reads the id back after any migration; -1, the default when the key is missing, means
        // first run.
        currentTargetId = prefs.getInt(PROPERTY_TARGET_ID, -1);
        newTargetId = currentTargetId;
        ISFIRSTTIMELOAD = false;

        if (currentTargetId == -1) {
            ISFIRSTTIMELOAD = true;
            // First run: the dialog has no Cancel button and the WebView stays blank until its OK
            // button sends a refresh broadcast.
            showAboutBox(getString(R.string.initialconfigtitle), "", false);
        } else {
            currentTarget = getCurrentTarget(currentTargetId, false);

            CookieManager cm = CookieManager.getInstance();
            cm.getCookie(currentTarget);

            // Extras are present when the activity is started from a notification; they carry the
            // flag and the badge text shown later by onResume.
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                fromNotification = extras.getBoolean(PROPERTY_CALLED_FROM_NOTIF);
                currentBadge = extras.getString(PROPERTY_BADGE);
            }
            if (fromNotification) {
                // A notification launch opens the instant-messaging page beside the normal target,
                // for example srv/VSign/index.jsf becomes srv/VSign/instantmessaging.jsf.
                currentTarget = replaceThisTargetWithInstantMsg(currentTarget);
                shouldUpdateBadge = true;
            }

            myWebView.loadUrl(currentTarget);
        }

        myToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the URL for a target id. -1 gives about:blank. Otherwise the saved server is used; if
     * it is empty and the id is a valid array index, the server comes from vsignconfigs and is
     * saved, for example index 1 with entry X gives X/VSign/index.jsf. With an empty saved server
     * and an id outside the array, such as the custom id, the base stays empty and only the path
     * is returned. Updates the currentTargetServer field as a side effect, while the local
     * currentTarget shadows the field, so callers must assign the result.
     */
    private String getCurrentTarget(int currentTargetId, boolean ForUserTool)
    {
        String currentTarget;
        final String[] vsign_configs = getResources().getStringArray(R.array.vsignconfigs);
        if(currentTargetId == -1){
            currentTarget = DEFAULT_TARGET_SERVER;
            return currentTarget;
        }

        currentTargetServer = prefs.getString(PROPERTY_TARGET_SERVER, "");
        if( currentTargetServer.isEmpty() && currentTargetId >=0 && currentTargetId < vsign_configs.length ) {
            currentTargetServer = vsign_configs[currentTargetId];
            storeKeyString(PROPERTY_TARGET_SERVER, currentTargetServer);
        }

        if(ForUserTool) {
            currentTarget = currentTargetServer + "/VSignUserTool/index.jsf?theme=intel";
        }
        else{
            currentTarget = currentTargetServer + "/VSign/index.jsf";
        }
        return currentTarget;
    }

    /**
     * Collects the permissions not yet granted into a space-separated string, then trims and
     * splits it so all of them are asked for in one request. On API 34 and up, media access is
     * checked through READ_MEDIA_VISUAL_USER_SELECTED and below that through
     * READ_EXTERNAL_STORAGE; camera is always checked and notifications from API 33. For example,
     * with camera and notifications missing, the string " CAMERA POST_NOTIFICATIONS" becomes a
     * two-element array. Permission names contain no spaces, so splitting on spaces is exact. The
     * answer arrives in the activity's onRequestPermissionsResult under REQUEST_PERMISSION.
     */
    public static void verifyPermissions(Activity activity) {
        String needtoAsk = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            final int permission = ActivityCompat.checkSelfPermission( activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED );
            if (permission != PackageManager.PERMISSION_GRANTED) {
                needtoAsk = needtoAsk + " " + Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
            }
        }
        else
        {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                needtoAsk = needtoAsk + " " + Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }

        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            needtoAsk = needtoAsk + " " + Manifest.permission.CAMERA;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notificationPermission = ContextCompat.checkSelfPermission( activity, Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                needtoAsk = needtoAsk + " " + Manifest.permission.POST_NOTIFICATIONS;
            }
        }

        needtoAsk = needtoAsk.trim();
        if (!needtoAsk.isEmpty())
        {
            String [] permissionList = needtoAsk.split(" ");
            if (permissionList.length>0)
            {
                ActivityCompat.requestPermissions(activity, permissionList, REQUEST_PERMISSION);
            }
        }
    }


    // Permission request code
    private static final int REQUEST_PERMISSION = 111;

    // Check other permission request code
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays. Only the notification result changes
        // behaviour, by setting shouldRegisterId; every other result is only logged.
        if (requestCode == REQUEST_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CAMERA) &&
                        grantResult == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOGTAG, "onRequestPermissionsResult CAMERA ON");
                }
                else if (permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.i(LOGTAG, "onRequestPermissionsResult NOTIFICATION GRANTED: " + grantResult);
                    if(grantResult != PackageManager.PERMISSION_GRANTED){
                        shouldRegisterId = false;
                    }
                    else{
                        shouldRegisterId = true;
                    }
                }
                else {
                    Log.i(LOGTAG, "onRequestPermissionsResult permission / grantResult: " + permission
                            + " / " + grantResult);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    // ---- firebase messaging service ----
    private void initFCMMessaging()
    {
        // Firebase must be initialised before FirebaseMessaging.getInstance is used.
        FirebaseApp.initializeApp(this);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // The listener runs later on completion; on failure it logs and returns,
                        // leaving fcmRegId unchanged.
                        if (!task.isSuccessful()) {
                            Log.i(LOGTAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new token
                        try {
                            // A token that differs from the last saved one is stored under
                            // PROPERTY_REG_ID_SUCCESS; in both branches shouldRegisterId ends up
                            // true. A null result throws at equals and is caught below.
                            fcmRegId = task.getResult();
                            String lastregid_success = prefs.getString(PROPERTY_REG_ID_SUCCESS, "");
                            if (fcmRegId.equals(lastregid_success)) {
                                shouldRegisterId = true;
                            } else {
                                storeKeyString(PROPERTY_REG_ID_SUCCESS, fcmRegId);
                                shouldRegisterId = true;
                            }
                        }
                        catch (NullPointerException ne) {
                            Log.i(LOGTAG, "gettoken failed", task.getException());
                        }
                    }
                });
    }
    // ------------------------------------

    private String replaceThisTargetWithInstantMsg(String currentTarget)
    {
        String instantMessagingTarget;
        if (currentTarget.contains(".jsf")) {
            // make sure we go to instantmessage mobile version
            final int lastslashpos = currentTarget.lastIndexOf("/");
            if (lastslashpos > -1) {
                instantMessagingTarget = currentTarget.substring(0, lastslashpos) + "/" + PROPERTY_INSTANT_MSG_REF;
            } else {
                instantMessagingTarget = currentTarget;
            }
        } else {
            if (currentTarget.endsWith("/")) {
                instantMessagingTarget = currentTarget + PROPERTY_INSTANT_MSG_REF;
            } else {
                instantMessagingTarget = currentTarget + "/" + PROPERTY_INSTANT_MSG_REF;
            }
        }
        return instantMessagingTarget;
    }

    /**
     * Each store helper uses its own editor and apply: the value is visible at once to later reads
     * from prefs, while the disk write happens in the background.
     */
    public void storeKeyString(String key, String Value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, Value);

        editor.apply();
    }

    public void storeKeyInt(String key, int Value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, Value);

        editor.apply();
    }

    public void storeKeyBool(String key, boolean Value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, Value);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.vsignmenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.about_title:
                // get app info for version
                String msg = getResources().getString(R.string.abouttitle_ref);
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String version = (packageInfo != null) ? msg + " version " + packageInfo.versionName : msg;
                showAboutBox(getString(R.string.about_title), version, true);
                return true;
            case R.id.refresh_title:
                // Refresh goes through the local broadcast rather than reloading directly, so it
                // takes the same path as a configuration change and may load a new target if the
                // stored id has changed.
                NeedRefresh = false;
                Intent goRefreshIntent = new Intent(REFRESH_NOTIF);
                goRefreshIntent.setAction(REFRESH_NOTIF);
                LocalBroadcastManager.getInstance(vsignContext).sendBroadcast(goRefreshIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * File URI given to the camera by openFileChooser and returned to the page in onActivityResult
     * under TAKE_PICTURE.
     */
    public static Uri mCapturedImageURI = null;

    @Override
    protected void onStart() {
        long Timenow = System.currentTimeMillis() / 1000;
        // Example: stopped at second 1000 and started at second 2900 gives 1900, more than 1800,
        // so the target is loaded again and page state is lost; shorter absences keep the page as
        // it was.
        if (Timenow - Stoptime > TIMEOUTSECONDS) {
            myWebView.loadUrl(currentTarget);
        }
        super.onStart();
    }

    /**
     * Adds the hospital Wi-Fi unless a network with this SSID is already known. Any Throwable,
     * such as a missing permission, ends the method with a message.
     */
    private void setInAppAPN(String SSID, String SSIDPSK, String SSIDUSER)
    {
        WifiManager mainWifi = null;

        try
        {
            mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off, the user only gets a short message and no network is added.
            if (mainWifi.isWifiEnabled()) {
                if (SSID != null && SSID.length() > 0)
                {
                    // The location permission result is only logged; the method goes on whether it
                    // is granted or not.
                    int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.i(LOGTAG, "selfPerm AccessFine / PERMISSION_GRANTED: " + permission+"/"+PackageManager.PERMISSION_GRANTED);
                    // nothing to do if the network is already known
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        // From API 30 the app's own suggestions are checked; a suggestion without
                        // an SSID makes requireNonNull throw, which the Throwable catch turns into
                        // the error message.
                        List<WifiNetworkSuggestion> listsugg = mainWifi.getNetworkSuggestions();

                        for(int i = 0; i < listsugg.size(); i++)
                        {
                            WifiNetworkSuggestion wifis = listsugg.get(i);
                            if (Objects.requireNonNull(wifis.getSsid()).contains(SSID)) {
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Configured networks report their SSID in quotes, so contains lets a
                        // stored "Net" with its quotes match the plain name Net.
                        List<WifiConfiguration>  listconf = mainWifi.getConfiguredNetworks();

                        for(int i = 0; i < listconf.size(); i++)
                        {
                            WifiConfiguration wifis = listconf.get(i);
                            if (wifis.SSID.contains(SSID)) {
                                return;
                            }
                        }
                    }
                    // lets add it in our wifi config.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        // From API 29 a network is offered as a suggestion. A non-empty user name
                        // gives WPA2-Enterprise with PEAP and MSCHAPv2, using SSIDPSK as the
                        // password; otherwise a hidden WPA2 network with SSIDPSK as the
                        // passphrase.
                        WifiNetworkSuggestion.Builder builderSingle = new WifiNetworkSuggestion.Builder();

                        WifiNetworkSuggestion suggestion;
                        if(SSIDUSER != null && !SSIDUSER.isEmpty()) {
                            WifiEnterpriseConfig enterpriceConfig = new WifiEnterpriseConfig();
                            enterpriceConfig.setIdentity(SSIDUSER);
                            enterpriceConfig.setPassword(SSIDPSK);
                            enterpriceConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                            enterpriceConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // From API 30 the CA list is set to an empty array and the server
                                // is checked by name, with the names chosen by whether the SSID
                                // contains a fixed text.
                                enterpriceConfig.setCaCertificates(new X509Certificate[0]);
                                if (SSID.contains("CUSM")) {
                                    enterpriceConfig.setAltSubjectMatch("DNS:wifi.hospital.example");
                                    enterpriceConfig.setDomainSuffixMatch("hospital.example");
                                } else {
                                    enterpriceConfig.setAltSubjectMatch("DNS:vendor.example");
                                }
                            }
                            suggestion = builderSingle
                                    .setSsid(SSID)
                                    .setWpa2EnterpriseConfig(enterpriceConfig)
                                    .build();
                        }
                        else {
                            suggestion = builderSingle
                                    .setSsid(SSID)
                                    .setIsHiddenSsid(true)
                                    .setWpa2Passphrase(SSIDPSK)
                                    .build();
                        }

                        // Add to wifi manager
                        final ArrayList<WifiNetworkSuggestion> wifiNetworkSuggestionList = new ArrayList<>();
                        wifiNetworkSuggestionList.add(suggestion);
                        int status = mainWifi.addNetworkSuggestions(wifiNetworkSuggestionList);
                        // Only a successful add goes on to open the system add-networks screen.
                        // Its result comes back in onActivityResult under NEW_WIFI_REQUEST_CODE.
                        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                            Toast.makeText(this, "Problem saving Wifi Configuration", Toast.LENGTH_LONG).show();
                        } else {
                            // ask the user to add the suggested network
                            Bundle extras = new Bundle();
                            extras.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, wifiNetworkSuggestionList);
                            Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                            intent.putExtras(extras);
                            startActivityForResult(intent, NEW_WIFI_REQUEST_CODE);
                        }
                    }
                    else // Pre-API 29
                    {
                        // Before API 29 the network is added directly. WifiConfiguration expects
                        // SSID and key inside double quotes, so Net becomes "Net". The enterprise
                        // branch adds PEAP settings on top of the key, while the personal branch
                        // lists the allowed ciphers and key management.
                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        wifiConfig.SSID = "\"" + SSID + "\"";
                        wifiConfig.preSharedKey = "\"" + SSIDPSK + "\"";
                        wifiConfig.hiddenSSID = true;
                        if(SSIDUSER != null && !SSIDUSER.isEmpty()) {
                            WifiEnterpriseConfig enterpriceConfig = new WifiEnterpriseConfig();
                            enterpriceConfig.setIdentity(SSIDUSER);
                            enterpriceConfig.setPassword(SSIDPSK);
                            enterpriceConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                            enterpriceConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                            wifiConfig.enterpriseConfig = enterpriceConfig;
                        }
                        else {
                            wifiConfig.status = WifiConfiguration.Status.ENABLED;
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        }

                        int netId = mainWifi.addNetwork(wifiConfig);
                        // addNetwork returns -1 on failure. Otherwise enableNetwork with false
                        // enables the new network without disabling the others, and reconnect lets
                        // the system pick it.
                        if (netId == -1)
                        {
                            Toast.makeText(this, "Problem saving Wifi Configuration", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            mainWifi.enableNetwork(netId, false);
                            mainWifi.reconnect();
                            Toast.makeText(this, getString(R.string.msg_wifiadded), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, getString(R.string.msg_wifidisabled), Toast.LENGTH_SHORT).show();
            }
        }
        catch(Throwable exp) {
            Toast.makeText(this, "Problem saving Wifi Configuration", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ties the system add-networks screen started in setInAppAPN to its branch in
     * onActivityResult.
     */
    static final int NEW_WIFI_REQUEST_CODE = 201;

    @Override
    protected void onResume() {
        super.onResume();
        VSign.setForeground(true);
        setExternalCalledFromHere(true);

        // Shows the badge from the notification launch once, then clears it so later resumes do
        // not repeat it; a null badge is skipped by javaScriptVSignUpdate.
        if(fromNotification)
        {
            javaScriptVSignUpdate(VSign.currentBadge);
            VSign.currentBadge = "";
            VSign.fromNotification = false;
        }

    }

    @Override
    public void onUserLeaveHint()
    {
        setExternalCalledFromHere(false); // you can leave pressing recent apps button or more
    }

    @Override
    protected void onStop() {
        // Records when the activity stopped so the next onStart can apply TIMEOUTSECONDS.
        Stoptime = System.currentTimeMillis() / 1000;
        NeedRefresh = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        // isInForeground reports false from here until the next onResume.
        VSign.setForeground(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientation branches are empty, so only the superclass handles the change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        }
    }

    @Override
    protected void onDestroy() {

        // Clears temporary photos and unregisters the receiver registered in onCreate.
        deleteCachedFiles();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    public boolean isInPatientListing() {
        return inPatientListing;
    }

    public void setInPatientListing(boolean inPatientListing) {
        this.inPatientListing = inPatientListing;
    }

    public boolean isExternalCalledFromHere() {
        return externalCalledFromHere;
    }

    public void setExternalCalledFromHere(boolean externalCalledFromHere) {
        this.externalCalledFromHere = externalCalledFromHere;
    }

    public void showAlertBox(String title, String message) {
        showAlertBox(title, message, null);
    }

    /**
     * Modal message whose OK button optionally starts toLaunch. The key listener returns true for
     * every key, back included, and touches outside are ignored, so OK is the only way to close
     * it.
     */
    public void showAlertBox(String title, String message, final Intent toLaunch) {
        AlertDialog alertDialog = new AlertDialog.Builder(VSign.this).create();
        alertDialog.setTitle(title);
        alertDialog.setIcon(R.mipmap.ic_vsign);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(R.string.ok_lbl), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (toLaunch != null) {
                            startActivity(toLaunch);
                        }
                    }
                });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        alertDialog.show();
    }

    /**
     * Takes the first entry of each Wi-Fi resource array, so the arrays must not be empty, stores
     * them and sends CHECKWIFI_NOTIF, which the receiver turns into a setInAppAPN call.
     */
    protected void testWifiConfig()
    {
        final String[] SSID = getResources().getStringArray(R.array.vsignSSID);
        final String[] SSIDPSK = getResources().getStringArray(R.array.vsignSSIDPSK);
        final String[] SSIDUSER = getResources().getStringArray(R.array.vsignSSIDUSER);
        storeKeyString(PROPERTY_SSID, SSID[0]);
        storeKeyString(PROPERTY_SSIDPSK, SSIDPSK[0]);
        storeKeyString(PROPERTY_SSIDUSER, SSIDUSER[0]);
        Intent goWIFIIntent = new Intent(CHECKWIFI_NOTIF);
        goWIFIIntent.setAction(CHECKWIFI_NOTIF);
        LocalBroadcastManager.getInstance(vsignContext).sendBroadcast(goWIFIIntent);
    }

    /**
     * Configuration dialog: a single-choice list of named configurations plus a text field for a
     * custom server. The assignment inside setSingleChoiceItems also resets newTargetId to the
     * current id, so a reopened dialog starts with no pending change; an id of -1 leaves no item
     * checked.
     */
    public void showAboutBox(String title, String message, boolean showCancel) {
        AlertDialog.Builder alertBehavior = new AlertDialog.Builder(VSign.this);

        final String[] configNames = getResources().getStringArray(R.array.vsignconfignames);
        final String[] vsignconfigs = getResources().getStringArray(R.array.vsignconfigs);
        final String[] vsignSSID = getResources().getStringArray(R.array.vsignSSID);
        final String[] vsignSSIDPSK = getResources().getStringArray(R.array.vsignSSIDPSK);
        final String[] vsignSSIDUSER = getResources().getStringArray(R.array.vsignSSIDUSER);
        alertBehavior.setTitle(title + message);
        alertBehavior.setIcon(R.mipmap.ic_vsign);
        alertBehavior.setSingleChoiceItems(configNames,(newTargetId = currentTargetId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                newTargetId = which;
            }
        });

        //----
        final EditText input = new EditText(vsignContext);
        input.setTextColor(Color.BLACK);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setHint(R.string.orgchoose);

        // in custom server mode, show the saved server.
        String savedTarget = prefs.getString(PROPERTY_TARGET_SERVER, "");
        if(currentTargetId == PROPERTY_VIRTUAL_TARGET_ID){
            input.setText("#vs=" + savedTarget);
        }

        alertBehavior.setView(input);

        alertBehavior.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String customTarget = input.getText().toString();
                // With the field empty, the list choice applies, and only when it differs from the
                // current id. Pressing OK with nothing chosen on first run stores no id, so the
                // dialog shows again on the next launch.
                if(customTarget.isEmpty()) { // default to standard list config
                    if (newTargetId != currentTargetId) {
                        storeKeyInt(PROPERTY_TARGET_ID, newTargetId);
                        storeKeyString(PROPERTY_TARGET_SERVER, vsignconfigs[newTargetId]);
                        // The guard checks only two of the Wi-Fi arrays, so vsignSSIDUSER must be
                        // at least as long as them.
                        if (newTargetId >= 0 && newTargetId<vsignSSID.length && newTargetId<vsignSSIDPSK.length) {
                            storeKeyString(PROPERTY_SSID, vsignSSID[newTargetId]);
                            storeKeyString(PROPERTY_SSIDPSK, vsignSSIDPSK[newTargetId]);
                            storeKeyString(PROPERTY_SSIDUSER, vsignSSIDUSER[newTargetId]);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // remove all past wifi suggestions first
                            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // Old suggestions are removed so the check in setInAppAPN does not
                            // find a network from an earlier configuration.
                            mainWifi.removeNetworkSuggestions(new ArrayList<>());
                        }

                        // The Wi-Fi check is sent before the refresh and the receiver handles them
                        // in that order: Wi-Fi from the new settings first, then the page for the
                        // new id.
                        Intent goWIFIIntent = new Intent(VSign.CHECKWIFI_NOTIF);
                        goWIFIIntent.setAction(VSign.CHECKWIFI_NOTIF);
                        LocalBroadcastManager.getInstance(vsignContext).sendBroadcast(goWIFIIntent);

                        Intent goRefreshIntent = new Intent(REFRESH_NOTIF);
                        goRefreshIntent.setAction(REFRESH_NOTIF);
                        LocalBroadcastManager.getInstance(vsignContext).sendBroadcast(goRefreshIntent);
                    }
                }
                else{
                    // Text must start with #vs= (four characters) followed by a URL that
                    // URLUtil.isValidUrl accepts, such as an http or https address. Unchanged or
                    // invalid input is ignored without a message.
                    if(customTarget.startsWith("#vs=")) { // custom server input.
                        String customServer = customTarget.substring(4, customTarget.length());
                        if(!customServer.equals(savedTarget)) {
                            if(URLUtil.isValidUrl(customServer)) {
                                storeKeyString(PROPERTY_TARGET_SERVER, customServer);
                                storeKeyInt(PROPERTY_TARGET_ID, PROPERTY_VIRTUAL_TARGET_ID);
                                newTargetId = PROPERTY_VIRTUAL_TARGET_ID;
                                // Setting the current id to -1 ensures the refresh handler sees
                                // the stored -9999 as a change and loads saved server plus
                                // /VSign/index.jsf instead of only reloading the old page.
                                currentTargetId = -1;

                                Intent goRefreshIntent = new Intent(REFRESH_NOTIF);
                                goRefreshIntent.setAction(REFRESH_NOTIF);
                                LocalBroadcastManager.getInstance(vsignContext).sendBroadcast(goRefreshIntent);
                            }
                        }
                    }
                }
            }
        });
        // The first-run dialog passes false, so it can only be closed with OK.
        if (showCancel) alertBehavior.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final Dialog dialog = alertBehavior.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Wi-Fi approval and older-chooser photo results are handled first. Any other code, or a
        // chooser result with no pending callback, goes to super.
        if (requestCode == TAKE_PICTURE && mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultCode == Activity.RESULT_OK ? mCapturedImageURI : null);
            mUploadMessage = null;
            return;
        }
        if (requestCode == VSign.NEW_WIFI_REQUEST_CODE) {

            if(resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.msg_wifiadded), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, getString(R.string.msg_wificanceled), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Chooser result: RESULT_OK without data means the camera wrote to EXTRA_OUTPUT, so the
        // saved mCameraPhotoPath is returned; with data, the picked content URI. A cancel returns
        // an array holding Uri.EMPTY, and any other code shows an error and returns null.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent == null || intent.getDataString() == null) {
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            results = new Uri[]{Uri.EMPTY};
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_attach),
                    Toast.LENGTH_LONG).show();
        }

        // Each chooser gets exactly one answer, and clearing the field lets the next
        // onShowFileChooser begin without a pending callback.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        // Sound resource for the channel
        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.vsignpixiedoo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFCHANNEL_ID, NOTIFCHANNEL_NAME, importance);
            channel.setDescription(NOTIFCHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratepattern);
            channel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    //---------------------FILE CHOOSER ------------

    public static ValueCallback<Uri[]> mFilePathCallback;
    public static ValueCallback<Uri> mUploadMessage;
    public static String mCameraPhotoPath;


    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Distinct request codes route results in onActivityResult: INPUT_FILE_REQUEST_CODE for the
     * chooser, TAKE_PICTURE for the single-URI capture, NEW_WIFI_REQUEST_CODE for Wi-Fi.
     */
    static final int INPUT_FILE_REQUEST_CODE = 101;
    static final int TAKE_PICTURE = 103;

    /**
     * Cleans the same folder the chooser writes photos to: app Pictures from API 31, the external
     * cache below that. Only top-level files are deleted, and a missing folder or failed delete is
     * ignored.
     */
    private void deleteCachedFiles()
    {
        File dir = null;
        // Clear all temp files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        else {
            dir = vsignContext.getExternalCacheDir();
        }
        if (dir != null) {
            try {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Inner class, so it uses the activity's startActivityForResult, package manager and storage
     * folders directly.
     */
    public class vsignChromeClient extends WebChromeClient {

        /**
         * Only builds a path such as JPEG_<millis>_ in the app's Pictures folder; the file itself
         * is written later by the camera app through the content URI.
         */
        private File createImageFileWithProvider() {
            // Create an image file name
            final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            return new File(
                    storageDir /* directory */,
                    "JPEG_" + System.currentTimeMillis() + "_"   /* prefix */
            );
        }

        /**
         * createTempFile creates the file at once, inserting random digits between the prefix and
         * the suffix tmp, giving a name like JPEG_<yyyyMMdd_HHmmss>_<digits>tmp in the external
         * cache.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = vsignContext.getExternalCacheDir();
            return File.createTempFile(imageFileName, "tmp", storageDir);

        }

        /**
         * Any earlier pending callback is answered with null first so its request does not hang.
         * The chooser opens the image picker, with a camera capture as an extra choice only when a
         * camera app exists and a target file could be made. If no activity can show the chooser,
         * the callback is dropped and false is returned.
         */
        public boolean onShowFileChooser (WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            {
                // lets save a jpg in cache folder.
                File imageFile = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        imageFile = createImageFileWithProvider();
                    }
                    else{
                        imageFile = createImageFile();
                    }
                }
                catch (IOException exp)
                {
                }

                if (imageFile != null) {

                    // API 24 and up uses a content URI from FileProvider. The authority must match
                    // the manifest provider, and its paths must cover both the cache and pictures
                    // folders, since API 24 to 30 write to the cache.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // we need a provider.
                    {
                        Uri photoURI = FileProvider.getUriForFile(vsignContext,
                                "com.zaltetra.vsignandroid.provider",
                                imageFile);

                        // The URI string is kept because a camera result may carry no data, and
                        // onActivityResult then hands this path back to the page.
                        mCameraPhotoPath = photoURI.toString();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    else {
                        mCameraPhotoPath = "file:" + imageFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    }
                } else {
                    // Without a target file the camera option is dropped and only the picker is
                    // offered.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            try {
                startActivityForResult (chooserIntent, INPUT_FILE_REQUEST_CODE);
                return true;
            } catch (ActivityNotFoundException e) {
                mFilePathCallback = null;
                return false;
            }

        }

        /**
         * Not an override in this class: a camera-only path that stores the single-URI callback,
         * builds a file URI under the public Pictures/VSign folder and answers through
         * TAKE_PICTURE in onActivityResult.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsgs,
                                    String acceptType) {
            mUploadMessage = uploadMsgs;

            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "VSign");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + System.currentTimeMillis()
                            + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            startActivityForResult(captureIntent, TAKE_PICTURE);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The page's request is granted with exactly the resources it listed, with no prompt
            // to the user.
            request.grant(request.getResources());
        }
    }

    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            // INVISIBLE hides the bar but keeps its layout space, so the WebView does not shift
            // when it toggles.
            myProgressBar.setVisibility(View.VISIBLE);
        } else {
            myProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * post queues the update to run on the WebView's own thread, which lets callers on other
     * threads update the page; a null badge sends nothing.
     */
    public void javaScriptVSignUpdate(final String badgeCount) {
        if (badgeCount != null) {
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    VSignClient.javaScriptVsignUpdate(myWebView, badgeCount);
                }
            });
        }
    }

    private void sendSoundVibrate(String theSound) {
        // Any exception ends the method silently. Vibration comes after playback starts, so a
        // sound failure also skips the vibration.
        try {
            int soundId = -1;
            MediaPlayer theMP;
            // "nosound", an empty or null name, or a name with no raw resource (id 0) plays
            // the default notification tone.
            if (theSound != null && !theSound.equals("nosound") && !theSound.isEmpty()) {
                soundId = getResources().getIdentifier(theSound, "raw", getPackageName());
            }
            if (soundId > 0) {
                // MediaPlayer.create returns a prepared player, while the default-tone player is
                // built by hand and must be prepared before start.
                theMP = MediaPlayer.create(vsignContext, soundId);
            } else {
                theMP = new MediaPlayer();
                theMP.setDataSource(vsignContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes.Builder attrs = new AudioAttributes.Builder();
                    attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    theMP.setAudioAttributes(attrs.build());
                }
                else {
                    theMP.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                }
                theMP.prepare();
            }

            // The player releases itself when playback ends, since no reference to it is kept.
            theMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });

            theMP.start();

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the pattern once.
                v.vibrate(VibrationEffect.createWaveform(vibratepattern, -1));
            } else {
                //deprecated in API 26
                v.vibrate(vibratepattern, -1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the handlers can touch the WebView and
     * views directly.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context ctx, Intent intent) {

            if (intent.getAction().equals(FCM_NOTIF_FORGROUND)) {
                // Extract data included in the Intent
                String msg = intent.getStringExtra("msg");
                String sender = intent.getStringExtra("sender");
                String badge = intent.getStringExtra("badge");
                String theSound = intent.getStringExtra("snd");

                sendSoundVibrate(theSound);

                // A message without a badge still updates the page, with badge 0.
                if(badge == null) {
                    badge = "0";
                }

                javaScriptVSignUpdate(badge);
            }
            else if (intent.getAction().equals(REFRESH_NOTIF)) {
                // A changed stored id loads the new target with the progress bar shown; an
                // unchanged one just reloads the current page.
                newTargetId = prefs.getInt(PROPERTY_TARGET_ID, -1);
                if (newTargetId != currentTargetId) {
                    setProgressVisible(true);
                    currentTargetId = newTargetId;
                    currentTarget = getCurrentTarget(currentTargetId, ISFIRSTTIMELOAD);

                    myWebView.loadUrl(currentTarget);
                }
                else{
                    myWebView.reload();
                }
            }
            else if (intent.getAction().equals(CHECKWIFI_NOTIF)) {
                newTargetId = prefs.getInt(PROPERTY_TARGET_ID, -1);
                String ssid = prefs.getString(PROPERTY_SSID, "");
                String ssidpsk = prefs.getString(PROPERTY_SSIDPSK, "");
                String ssiduser = prefs.getString(PROPERTY_SSIDUSER, "");

                // Wi-Fi is set up only when both SSID and key are stored; the user name may be
                // empty, which selects the personal network type.
                if (!ssid.isEmpty() && !ssidpsk.isEmpty()) {
                    setInAppAPN(ssid, ssidpsk, ssiduser);
                }
            }
        }
    };

}
