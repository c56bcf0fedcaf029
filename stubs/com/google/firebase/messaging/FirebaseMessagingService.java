// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google Play services are not on
// this host): a plain service whose hooks push delivery calls, as the device would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing in this stub calls these hooks; Firebase's service calls them itself when a push or a
 * new token arrives.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }
}
