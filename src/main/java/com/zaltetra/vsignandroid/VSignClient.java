/*
 * Intercepts navigation and load events for the VSign activity's WebView. URLs with tel:, mailto:
 * or sms:, and download or external-browser URLs, are handed to other apps. Pseudo-schemes sent by
 * page script report push registration results and which message page is showing. Ordinary loads
 * toggle the activity toolbar and a loggedOn flag, and each finished load calls page functions to
 * update the badge, send the push token and turn on native push. currentPageIn and messageDetailId
 * are static so the static javaScriptVsignUpdate can choose which page refresh to call, and load
 * errors hide the WebView, flag a refresh and show a dialog.
 */
package com.zaltetra.vsignandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class VSignClient extends WebViewClient {
    // Local static
    private static final String LOGTAG = "VSignClient";

    // URL parts that are opened outside the webview
    private static final String DOWNLOADLINKURLSCHEME = "download/";
    private static final String EXTERNALBROWSERURLSCHEME = "exbrowser";

    // Navigate when we need to update it
    private static final String MESSAGELISTINSCHEME = "messagelistin:";
    /**
     * These prefixes never reach the network: each only updates currentPageIn and messageDetailId,
     * and the method returns true.
     */
    private static final String MESSAGELISTOUTSCHEME = "messagelistout:";
    private static final String MESSAGEDETAILINSCHEME = "messagedetailin:";
    private static final String MESSAGEDETAILOUTSCHEME = "messagedetailout:";
    /**
     * Set by the messagelistin and messagedetailin markers and cleared by the out markers or by
     * any ordinary navigation, so they describe the page showing now.
     */
    private static String currentPageIn, messageDetailId;

    private boolean needsetnative = true;

    // Reference to the mainactivity
    private VSign myActivity;

    public VSignClient(VSign vsign) {

        myActivity = vsign;
    }

    /**
     * Builds an ACTION_SEND intent with MIME type message/rfc822 so mail apps can handle it; when
     * the mailto has no cc, the CC extra is null instead of a one-element array.
     */
    private static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] {cc});
        intent.setType("message/rfc822");
        return intent;
    }

    // Set when a page other than the login pages is loaded
    private boolean loggedOn=false;

    /**
     * Returns true for every recognised pattern, so the WebView does not load that URL, and false
     * only for ordinary pages, which the WebView then loads itself. Branch order matters: the
     * tel:, mailto: and sms: checks come before the substring checks, so a tel: URL containing
     * "download/" still opens the dialer.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // CALL TEL
        if (url.startsWith("tel:")) {
            try {
                Intent targetActivity = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                // The flag is raised before the launch and lowered again if startActivity throws,
                // e.g. when no app handles ACTION_DIAL, so it stays set only after a launch that
                // did not throw.
                myActivity.setExternalCalledFromHere(true);
                view.getContext().startActivity(targetActivity);
            } catch (Throwable e) {
                myActivity.setExternalCalledFromHere(false);
            }

            // EMAIL TO
        } else if (url.startsWith("mailto:")) {
            try {
                MailTo mailTo = MailTo.parse(url);
                Intent targetActivity = newEmailIntent(mailTo.getTo(),
                        mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                myActivity.setExternalCalledFromHere(true);
                view.getContext().startActivity(targetActivity);
            } catch (Throwable e) {
                myActivity.setExternalCalledFromHere(false);
            }

            // SMS
        } else if (url.startsWith("sms:")) {
            try {
                // substring(4) drops "sms:" and the rest is trimmed and prefixed with smsto:, e.g.
                // "sms: 555" becomes "smsto:555" for ACTION_SENDTO.
                Uri uri = Uri.parse("smsto:" + url.substring(4, url.length()).trim());
                Intent targetActivity = new Intent(
                        Intent.ACTION_SENDTO, uri);
                myActivity.setExternalCalledFromHere(true);
                view.getContext().startActivity(targetActivity);
            } catch (Throwable e) {
                myActivity.setExternalCalledFromHere(false);
            }

            // Check on the download sub page call
        } else if (url.indexOf(DOWNLOADLINKURLSCHEME) > 0) {
            myActivity.setExternalCalledFromHere(true);
            Uri uri = Uri.parse(url);
            Intent targetActivity = new Intent(Intent.ACTION_VIEW, uri);
            myActivity.startActivity(targetActivity);

            // Check on the external browser call
        } else if (url.indexOf(EXTERNALBROWSERURLSCHEME) > 0) {
            myActivity.setExternalCalledFromHere(true);
            Uri uri = Uri.parse(url);
            Intent targetActivity = new Intent(Intent.ACTION_VIEW, uri);
            myActivity.startActivity(targetActivity);

            // Check if we need to set the push variables
        } else if (url.startsWith("idregsuccess:")) {
            // A success reply from the page saves the current FCM token under the success key and
            // stops onPageFinished from sending it again; registerSuccess makes later logged-on
            // loads call setNativeUsePush(true).
            myActivity.storeKeyString(VSign.PROPERTY_REG_ID_SUCCESS, VSign.fcmRegId);
            VSign.shouldRegisterId = false;
            VSign.registerSuccess = true;
        } else if (url.startsWith("idregfail:")) {
            VSign.registerSuccess = false;
        } else if (url.startsWith("unreadmsg:")) {
            Uri uri = Uri.parse(url);
            Integer num_unread = 0;
            try {
                num_unread = Integer.parseInt(uri.getHost());
            } catch (Exception e) {
                Log.i(LOGTAG, "shouldOverrideUrlLoading:Cannot get num of unread msg: " + e.toString());
            }

            // Check if we are navigating to message list
        } else if (url.startsWith(MESSAGELISTINSCHEME)) {
            // Remembers that the message list is showing, so the next badge update also refreshes
            // the list.
            currentPageIn = MESSAGELISTINSCHEME;
        } else if (url.startsWith(MESSAGELISTOUTSCHEME)) {
            currentPageIn = null;

            // Check if we are navigating to message detail
        } else if (url.startsWith(MESSAGEDETAILINSCHEME)) {
            Uri uri = Uri.parse(url);
            currentPageIn = MESSAGEDETAILINSCHEME;
            messageDetailId = uri.getHost();
        } else if (url.startsWith(MESSAGEDETAILOUTSCHEME)) {
            currentPageIn = null;
            messageDetailId = null;

        } else {
            // Only URLs containing index.jsf or VSignUserTool count as login pages; any other page
            // sets loggedOn, which gates token registration in onPageFinished.
            if (url.contains("index.jsf") || url.contains("VSignUserTool")) {
                // Show the element when we are logging in
                myActivity.myToolbar.setVisibility(View.VISIBLE);
                loggedOn = false;
            } else {
                // Hide the element when we are logged in
                myActivity.myToolbar.setVisibility(View.GONE);
                loggedOn = true;
            }

            // Return control to the webview because it is not to be handled here
            currentPageIn = null;
            // Any real navigation leaves the message pages, so both markers are cleared before the
            // WebView takes over the load.
            messageDetailId = null;
            return false;
        }
        // The control is taken by this method, return true
        return true;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // On API 24 and later the WebView calls this overload; it forwards the URL text so both
        // overloads share one set of rules.
        return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    // Catch errors
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        // Hides the progress indicator and the WebView and brings the toolbar back; the dialog
        // cannot be cancelled, so it stays until the user presses OK, whose listener does nothing
        // more.
        myActivity.setProgressVisible(false);
        Log.i(LOGTAG, "making mytoolbar visible & view gone");
        myActivity.myToolbar.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);

        // Force refresh
        VSign.NeedRefresh = true;

        // Present the error to the user
        new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.app_title)
                .setMessage(myActivity.getString(R.string.err_networkcommunication) + errorCode)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).setCancelable(false).create().show();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures reach the alert path; errors for images, scripts or other
        // subresources are ignored so one failed asset does not hide the whole page.
        if (request.isForMainFrame())
            this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The download check is repeated here; the external app is started, but the WebView's own
        // load is not stopped by this method.
        if (url.indexOf(DOWNLOADLINKURLSCHEME) > 0) {
            myActivity.setExternalCalledFromHere(true);
            Uri uri = Uri.parse(url);
            Intent targetActivity = new Intent(Intent.ACTION_VIEW, uri);
            myActivity.startActivity(targetActivity);
        }
        // For instant-message URLs only the toolbar is hidden; neither the superclass call nor the
        // progress indicator runs.
        if (url.contains(VSign.PROPERTY_INSTANT_MSG_REF)) {
            myActivity.myToolbar.setVisibility(View.GONE);
        } else {
            super.onPageStarted(view, url, favicon);
            myActivity.setProgressVisible(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Check that the server is not returning an Error 404 Page
        String title = view.getTitle();
        // The server's error page is recognised by a title containing "Error report" and is
        // treated as a 404, going through the same hide-and-alert path as a network error.
        if (title != null && title.contains("Error report")) {
            onReceivedError(view, 404, "Page not found", url);

            // Server page provided -> no error
        } else {

            // Make the object visible
            view.setVisibility(View.VISIBLE);

            // Update the badge
            if (VSign.shouldUpdateBadge) {
                // A pending badge from a push is applied once, after the next load that is not an
                // error page, and then cleared.
                javaScriptVsignUpdate(view, VSign.currentBadge);
                VSign.shouldUpdateBadge = false;
            }

            // Only register id when logged on
            if (loggedOn) {
                // Send or register Id
                if (VSign.shouldRegisterId) {
                    // Sent on every finished logged-on load while shouldRegisterId stays true; the
                    // page's idregsuccess: reply clears it.
                    javaScriptPushToken(view, VSign.PROPERTY_REG_ACTION, VSign.fcmRegId, VSign.androidUniqueId);
                }

                // Set use native once registration is successfull
                if (VSign.registerSuccess) {
                    javaScriptSetNative(view, true);
                }
            }

        }

        super.onPageFinished(view, url);
        myActivity.setProgressVisible(false);
    }

    /**
     * Perform javascript pushtoken
     */

    private void javaScriptPushToken(WebView view, String pushType, String fcmId, String androidUniqueId) {

        // Builds a call with the three values in single quotes, e.g.
        // registerAndroidToken('a','t','d'); it is run through evaluateJavascript rather than
        // loaded as a URL.
        String urli = "javascript:registerAndroidToken('" + pushType + "','" + fcmId + "','" + androidUniqueId + "');";
        runJavaScript(view, urli);
    }

    /**
     * SetNative
     */

    private void javaScriptSetNative(WebView view, boolean nativeOn) {

        String urli = "javascript:setNativeUsePush(" + nativeOn + ");";
        runJavaScript(view, urli);
    }

    /**
     * VsignUpdate
     */
    public static void javaScriptVsignUpdate(WebView view, String badgeCount) {

        // Refreshes the message list or the open message detail, depending on the in-marker last
        // seen, and then always sets the total badge; an empty badge string is sent as "0", e.g.
        // "" gives setTotalMsgBadgeNumberNative('0').
        String urli = null;
        if (MESSAGELISTINSCHEME.equals(currentPageIn)) {
            urli = "javascript:refreshMessageListNative();";
        } else if (MESSAGEDETAILINSCHEME.equals(currentPageIn) && messageDetailId != null) {
            urli = "javascript:refreshMsgDetailNative('" + messageDetailId + "');";
        }
        if (urli != null) {
            runJavaScript(view, urli);
        }

        // Refresh badge js always
        String unreads = badgeCount.length() == 0 ? "0" : badgeCount;
        urli = "javascript:setTotalMsgBadgeNumberNative('" + unreads + "');";
        runJavaScript(view, urli);
    }

    private static void runJavaScript(@NonNull WebView view, String js) {
        try {
            // Exceptions from evaluation are swallowed so a failed call never stops the caller;
            // the null callback discards the script's result.
            view.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }
}
