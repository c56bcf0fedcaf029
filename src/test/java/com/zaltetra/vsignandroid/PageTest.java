/*
 * Robolectric tests of how VSignClient reacts to the URLs the page loads or links to, how page
 * load events drive the progress bar, toolbar, error dialog and push-token registration, and what
 * the VSignAndroid JavaScript bridge returns. Each test calls the client's callbacks directly with
 * the activity's own WebView, then reads back started intents, view visibility, stored preferences
 * and the scripts the WebView was asked to run, which RecordingWebView.scripts collects in order.
 * Several checks depend on state an earlier call left behind, such as the page kind set by a
 * messagelistin: link or registerSuccess set by idregsuccess:, so the order of calls within a test
 * matters.
 */
package com.zaltetra.vsignandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** What the page does through VSignClient and the VSignAndroid bridge. */
public class PageTest extends VSignTestCase {

    /**
     * A dynamic proxy: isForMainFrame answers the given flag and every other method, whatever its
     * return type, gets the index page's Uri, so only getUrl and isForMainFrame give usable
     * answers.
     */
    static WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? forMainFrame : Uri.parse(MUHC + "/VSign/index.jsf"));
    }

    @Test
    public void pageLinksStartOutsideApps() {
        VSign activity = launchWith(0, MUHC);
        VSignClient client = client(activity);
        WebView view = webView(activity);
        ShadowActivity screen = shadowOf(activity);

        // tel: opens the dialer on the same URI instead of loading it; true means the client
        // handled the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5145551234"));
        Intent dial = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5145551234", dial.getDataString());

        // mailto: becomes ACTION_SEND with the address as an EXTRA_EMAIL array and the subject
        // percent-decoded, so %20 turns into a space.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:nurse@hospital.example?subject=Bed%204"));
        Intent mail = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"nurse@hospital.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bed 4", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The space after sms: is dropped and the scheme becomes smsto: for ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(view, "sms: 5145551234"));
        Intent sms = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5145551234", sms.getDataString());

        // Server paths under download and exbrowser open in an outside browser with the URL
        // unchanged; the activity records that it started an outside app, and the WebView keeps
        // its index page.
        for (String url : new String[]{MUHC + "/VSign/download/report.pdf", MUHC + "/VSign/exbrowser?go=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent browse = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(url, browse.getDataString());
        }
        assertTrue(activity.isExternalCalledFromHere());
        assertEquals(MUHC + "/VSign/index.jsf", page(activity).getLastLoadedUrl());
    }

    @Test
    public void pageStateLinksAreKept() {
        VSign activity = launchWith(0, MUHC);
        VSignClient client = client(activity);
        WebView view = webView(activity);
        VSign.fcmRegId = "token-1";

        // idregsuccess: copies the static fcmRegId into PROPERTY_REG_ID_SUCCESS, clears
        // shouldRegisterId and sets registerSuccess; idregfail: then clears registerSuccess.
        assertTrue(client.shouldOverrideUrlLoading(view, "idregsuccess:ok"));
        assertEquals("token-1", prefs.getString(VSign.PROPERTY_REG_ID_SUCCESS, null));
        assertFalse(VSign.shouldRegisterId);
        assertTrue(VSign.registerSuccess);
        assertTrue(client.shouldOverrideUrlLoading(view, "idregfail:"));
        assertFalse(VSign.registerSuccess);
        assertTrue(client.shouldOverrideUrlLoading(view, "unreadmsg://3"));

        // Each row holds a state link and the refresh script javaScriptVsignUpdate must run first
        // in that state, or null when the out links leave no page to refresh; the badge script
        // always follows.
        String[][] cases = {
                {"messagelistin:", "javascript:refreshMessageListNative();"},
                {"messagedetailin://42", "javascript:refreshMsgDetailNative('42');"},
                {"messagelistout:", null},
                {"messagedetailout:", null}};
        for (String[] state : cases) {
            assertTrue(client.shouldOverrideUrlLoading(view, state[0]));
            // Cleared after the state link so only the update's own scripts are compared.
            RecordingWebView.scripts.clear();
            VSignClient.javaScriptVsignUpdate(view, "2");
            String refresh = state[1] == null ? null : RecordingWebView.scripts.remove(0);
            assertEquals(state[1], refresh);
            assertEquals(Arrays.asList("javascript:setTotalMsgBadgeNumberNative('2');"), RecordingWebView.scripts);
        }
        // A page load forgets the list or detail page
        client.shouldOverrideUrlLoading(view, "messagelistin:");
        client.shouldOverrideUrlLoading(view, MUHC + "/VSign/patientMain.jsf");
        RecordingWebView.scripts.clear();
        // An empty badge string reaches the page as '0'.
        VSignClient.javaScriptVsignUpdate(view, "");
        assertEquals(Arrays.asList("javascript:setTotalMsgBadgeNumberNative('0');"), RecordingWebView.scripts);
    }

    @Test
    public void toolbarShowsOnLoginPagesOnly() {
        VSign activity = launchWith(0, MUHC);
        VSignClient client = client(activity);
        WebView view = webView(activity);

        // Server pages return false so the WebView loads them; on the way the toolbar is shown
        // only for index.jsf and login.jsf, and onPageStarted applies the same rule.
        assertFalse(client.shouldOverrideUrlLoading(view, MUHC + "/VSign/patientMain.jsf"));
        assertEquals(View.GONE, activity.myToolbar.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(view, MUHC + "/VSign/index.jsf"));
        assertEquals(View.VISIBLE, activity.myToolbar.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(view, MUHC + "/VSignUserTool/login.jsf"));
        assertEquals(View.VISIBLE, activity.myToolbar.getVisibility());
        client.onPageStarted(view, MUHC + "/VSign/instantmessaging.jsf", null);
        assertEquals(View.GONE, activity.myToolbar.getVisibility());
    }

    @Test
    public void pageLoadShowsProgressAndErrorsShowTheErrorDialog() {
        VSign activity = launchWith(0, MUHC);
        VSignClient client = client(activity);
        WebView view = webView(activity);

        // onPageStarted shows the progress bar; onPageFinished hides it, shows the WebView and
        // clears NeedRefresh.
        client.onPageStarted(view, MUHC + "/VSign/index.jsf", null);
        assertEquals(View.VISIBLE, activity.myProgressBar.getVisibility());
        client.onPageFinished(view, MUHC + "/VSign/index.jsf");
        assertEquals(View.INVISIBLE, activity.myProgressBar.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(VSign.NeedRefresh);

        // A WebView whose title is the server's error report counts as a failed load although
        // onPageFinished was called: the dialog reports 404, the page is hidden and NeedRefresh is
        // set.
        WebView errorPage = new WebView(activity) {
            @Override
            public String getTitle() {
                return "Apache Tomcat - Error report";
            }
        };
        client.onPageFinished(errorPage, MUHC + "/VSign/missing.jsf");
        assertEquals("Cannot reach the VSign server. Error code: 404", shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, errorPage.getVisibility());
        assertTrue(VSign.NeedRefresh);

        // A failed image or script leaves the page shown; a failed page shows the dialog
        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host lookup";
            }
        };
        // Only a main-frame error hides the WebView and the progress bar, shows the toolbar and
        // reports the error code in the dialog.
        client.onReceivedError(view, request(false), lookup);
        assertEquals(View.VISIBLE, view.getVisibility());
        client.onReceivedError(view, request(true), lookup);
        assertEquals("Cannot reach the VSign server. Error code: -2", shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.INVISIBLE, activity.myProgressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.myToolbar.getVisibility());
    }

    @Test
    public void pushTokenIsRegisteredOnceLoggedOn() {
        // ANDROID_ID is set so the device part of the registration script is known.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        VSign activity = launchWith(0, MUHC);
        VSignClient client = client(activity);
        WebView view = webView(activity);
        String token = VSign.fcmRegId;
        // The activity made a 32-character token at launch.
        assertEquals(32, token.length());

        // Not on the login page
        client.onPageFinished(view, MUHC + "/VSign/index.jsf");
        // onPageFinished on index.jsf evaluates no script.
        assertNull(page(activity).getLastEvaluatedJavascript());

        // A logged-on page reached through shouldOverrideUrlLoading and then finished runs
        // registerAndroidToken with the token and ANDROID_ID.
        client.shouldOverrideUrlLoading(view, MUHC + "/VSign/patientMain.jsf");
        client.onPageFinished(view, MUHC + "/VSign/patientMain.jsf");
        assertEquals("javascript:registerAndroidToken('reg','" + token + "','device-7');",
                page(activity).getLastEvaluatedJavascript());

        // After idregsuccess: a finished page only tells the page to use push and does not
        // register again.
        client.shouldOverrideUrlLoading(view, "idregsuccess:");
        RecordingWebView.scripts.clear();
        client.onPageFinished(view, MUHC + "/VSign/patientMain.jsf");
        assertEquals(Arrays.asList("javascript:setNativeUsePush(true);"), RecordingWebView.scripts);

        // A new token from Firebase is registered on the next logged-on page
        new VSignFirebaseMessagingService().onNewToken("token-2");
        // After onNewToken the next finished logged-on page registers token-2.
        client.onPageFinished(view, MUHC + "/VSign/patientMain.jsf");
        assertTrue(RecordingWebView.scripts.contains("javascript:registerAndroidToken('reg','token-2','device-7');"));

        // The same installation keeps its token on a later launch
        launchWith(0, MUHC);
        assertEquals(token, VSign.fcmRegId);
    }

    @Test
    public void javaScriptBridgeGivesTheVersion() throws Exception {
        VSign activity = launchWith(0, MUHC);
        JavaScriptHandler bridge = (JavaScriptHandler) page(activity).getJavascriptInterface("VSignAndroid");
        // Without an override the bridge reports the build's version name and code; the static
        // FORCEDVERSIONOVERRIDE replaces the name it reports.
        assertEquals("2.31.0", bridge.getVersion());
        assertEquals(Integer.valueOf(31), bridge.getVersionCode());
        VSign.FORCEDVERSIONOVERRIDE = "2.40.1";
        assertEquals("2.40.1", bridge.getVersion());
        // A page reaches only the methods so marked
        for (String method : new String[]{"getVersion", "getVersionCode"}) {
            assertTrue(JavaScriptHandler.class.getMethod(method).isAnnotationPresent(JavascriptInterface.class));
        }
    }
}
