/*
 * Robolectric tests that hand RemoteMessages straight to VSignFirebaseMessagingService and check
 * what follows: with the activity in front, a MediaPlayer sound, a vibration and badge scripts in
 * the WebView; with it stopped, a notification on NOTIFCHANNEL_ID; and on tapping that
 * notification, the instant-messaging page with the badge. push and deliver build the message and
 * run a fresh service, then call idle() before the caller asserts. The foreground test counts
 * created players to see which sound choices start one.
 */
package com.zaltetra.vsignandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push delivered to VSignFirebaseMessagingService, in front, behind, and opened. */
public class PushTest extends VSignTestCase {

    /**
     * Builds the data payload: message, sender, snd and an optional badge; a null badge leaves the
     * key out, so the notification part's count, 0 here, is used instead.
     */
    static void push(String badge, String snd) {
        Map<String, String> data = new HashMap<>();
        data.put("msg", "Bed 4 needs you");
        data.put("sender", "Dr Roy");
        data.put("snd", snd);
        if (badge != null) {
            data.put("badge", badge);
        }
        deliver(data, new RemoteMessage.Notification(null, null, null, 0));
    }

    static void deliver(Map<String, String> data, RemoteMessage.Notification part) {
        // setupService creates and starts a new service on every call, so no state carries over
        // from one push to the next through the service object.
        Robolectric.setupService(VSignFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, part));
        idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification notification() {
        return shadowOf(notifications()).getNotification(VSignFirebaseMessagingService.NOTIFICATION_ID);
    }

    @Test
    public void pushInFrontPlaysSoundVibratesAndUpdatesTheBadge() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 300 ms duration with no preparation delay so players can start,
        // and each new player's shadow is collected to count the sounds played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VSign activity = launchWith(0, MUHC);
        // Puts the page in the message-list state, so the push also refreshes the list before the
        // badge.
        client(activity).shouldOverrideUrlLoading(webView(activity), "messagelistin:");

        // In front, nothing is posted to the notification manager; the sound, the app's vibrate
        // pattern and the two scripts happen instead.
        push("5", "vsignpixiedoo");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(VSign.vibratepattern, shadowOf(vibrator).getPattern());
        assertEquals(List.of("javascript:refreshMessageListNative();",
                "javascript:setTotalMsgBadgeNumberNative('5');"), RecordingWebView.scripts);
        assertNull(notification());

        // No badge: the notification part's count, 0 here
        push(null, "nosound");
        assertEquals("javascript:setTotalMsgBadgeNumberNative('0');", page(activity).getLastEvaluatedJavascript());
        // nosound still created a player, the second one.
        assertEquals(2, players.size());
        // No sound anywhere: the default tone
        push(null, null);
        assertEquals(3, players.size());
    }

    @Test
    public void pushBehindShowsANotificationThatOpensInstantMessaging() {
        launchWith(0, MUHC);
        // With the activity stopped, a push goes to the notification path.
        controller.pause().stop();

        push("3", "default");
        Notification shown = notification();
        // The title joins VSign and the sender with a colon, the text is the message and number
        // comes from badge.
        assertEquals(VSign.NOTIFCHANNEL_ID, shown.getChannelId());
        assertEquals("VSign:Dr Roy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bed 4 needs you", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.number);
        // On SDK 26 and up the channel carries the sound
        assertEquals("android.resource://com.zaltetra.vsignandroid/" + R.raw.vsignpixiedoo, notifications().getNotificationChannel(VSign.NOTIFCHANNEL_ID).getSound().toString());

        // No badge, sound or count, then a data-only push: still notified, number 0
        deliver(Map.of("msg", "Bed 5"), new RemoteMessage.Notification(null, null, null, null));
        // A notification part without a count gives number 0; a data-only push with no
        // notification part still notifies with its message as text.
        assertEquals(0, notification().number);
        deliver(Map.of("msg", "Bed 6"), null);
        assertEquals("Bed 6", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openingTheNotificationLoadsInstantMessagingWithTheBadge() {
        launchWith(0, MUHC);
        controller.pause().stop();
        push("4", "default");

        // The tap intent is read from the PendingIntent and launched as a new activity;
        // fromNotification is reset and the scripts cleared first so only this launch's work is
        // checked.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        VSign.fromNotification = false;
        RecordingWebView.scripts.clear();
        VSign activity = launch(tap);
        assertEquals(MUHC + "/VSign/instantmessaging.jsf", page(activity).getLastLoadedUrl());
        assertTrue(RecordingWebView.scripts.contains("javascript:setTotalMsgBadgeNumberNative('4');"));
        // currentBadge is emptied once the badge has been sent to the page.
        assertEquals("", VSign.currentBadge);
    }
}
