/*
 * Handles Firebase Cloud Messaging events for the app. A new token is put in static VSign fields
 * and flagged, so the WebView client sends it to the page on its next logged-on load. An incoming
 * message takes msg, sender, badge and snd from the data payload and fills missing ones from the
 * notification part. The badge is saved on VSign, and the message is then either broadcast locally
 * to the foreground activity or shown as a system notification that reopens VSign.
 */
package com.zaltetra.vsignandroid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

public class VSignFirebaseMessagingService extends FirebaseMessagingService {

    private static final String LOGTAG = "VSignFirebaseMessaging";
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    @Override
    public void onNewToken(String newRegId) {
        // Setting shouldRegisterId makes VSignClient.onPageFinished call registerAndroidToken
        // until the page replies with idregsuccess:.
        VSign.fcmRegId = newRegId;
        VSign.shouldRegisterId = true;
        super.onNewToken(newRegId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification fcmNotification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();
        String msg = data.get("msg");
        String sender = data.get("sender");
        String badge = data.get("badge");
        String snd = data.get("snd");
        // A data-only push has no notification part to fill the missing values from.
        if (fcmNotification != null) {
            if (msg == null)
                msg = fcmNotification.getBody();

            if (sender == null)
                sender = fcmNotification.getTitle();

            if (snd == null)
                snd = fcmNotification.getSound();

            if (badge == null) {
                // getNotificationCount returns an Integer that may be null; Objects.toString keeps
                // null rather than producing "null", e.g. a count of 3 gives "3".
                badge = Objects.toString(fcmNotification.getNotificationCount(), null);
            }
        }
        // Both fields are set before delivery is chosen, so they hold for the foreground and the
        // background path alike.
        VSign.currentBadge = badge;
        VSign.fromNotification = true;
        // In the foreground the activity gets a local broadcast carrying the four values as
        // extras, and no system notification is posted.
        if(VSign.isInForeground()) {
            // Pass the message on to the running activity
            Intent intent = new Intent(VSign.FCM_NOTIF_FORGROUND);
            intent.putExtra("msg", msg);
            intent.putExtra("sender", sender);
            intent.putExtra("badge", badge);
            intent.putExtra("snd", snd);
            intent.setAction(VSign.FCM_NOTIF_FORGROUND);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }else{
            sendNotification(msg, sender, badge, snd);
        }
        super.onMessageReceived(remoteMessage);
    }

    private void sendNotification(String msg, String sender, String badge, String snd) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing snd leaves the sound empty, which means silence; the value is lower-cased, so
        // "NoSound" is also silent, and any other text plays the bundled raw sound.
        String sound="";
        if (snd != null)
            sound=snd.toLowerCase();

        // Tapping the notification launches VSign as a new task, with the called-from-notification
        // flag and the badge as extras.
        Intent intent = new Intent(this, VSign.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(VSign.PROPERTY_CALLED_FROM_NOTIF, true);
        intent.putExtra(VSign.PROPERTY_BADGE, badge);

        PendingIntent contentIntent;
        // FLAG_IMMUTABLE is added from API 23; FLAG_UPDATE_CURRENT with request code 0 makes each
        // notification replace the extras of the earlier pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The badge becomes the notification number; a null badge gives 0.
        int iBadge = badge == null ? 0 : Integer.parseInt(badge);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, VSign.NOTIFCHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle("VSign:" + sender)
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVibrate(VSign.vibratepattern)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setNumber(iBadge);

        if (!(sound.equals("nosound") || sound.isEmpty()))
            mBuilder.setSound(Uri.parse("android.resource://" + this.getApplicationContext().getPackageName() + "/" + R.raw.vsignpixiedoo));

        // The fixed id means each new notification replaces the previous one instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onDeletedMessages() {

    }
}
