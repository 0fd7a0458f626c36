// Stand-in for FirebaseMessagingService of Firebase Cloud Messaging (firebase-messaging), which needs
// Google's servers. A Service for the app to extend; nothing delivers messages to it but the one who
// plays the push server, by calling onMessageReceived(new RemoteMessage(from, data)) on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
