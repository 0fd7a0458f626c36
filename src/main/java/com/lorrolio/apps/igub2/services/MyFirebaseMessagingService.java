/*
 * Turns Firebase Cloud Messaging data payloads into system notifications and keeps the latest push
 * token. onNewToken stores the token with Paper under "PushId". onMessageReceived pulls title,
 * body, link and type from the data map and hands them to sendNotification, which picks one of two
 * notification layouts depending on whether a link was sent. Both layouts post through
 * getNotificationManagerService, which caches the manager and registers channel "ch_1" on Android
 * O and later; then the push counter on the User singleton is increased and an EventBus event may
 * be posted.
 */
package com.lorrolio.apps.igub2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.utils.Utils;

import io.paperdb.Paper;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("VisibleForTests")
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FMS";
    /**
     * Cached by getNotificationManagerService; null until the first notification is shown.
     */
    protected NotificationManager mNotificationManager;

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.e(TAG, "Refreshed token: " + refreshedToken);

        // Overwrites the previous value, so Paper holds only the newest token under this key.
        Paper.book().write("PushId", refreshedToken);
    }

    /**
     * Creates the manager once per service instance and, on API 26 and later, registers the
     * high-importance "ch_1" channel that both builders target. It is called just before notify,
     * so the channel exists by the time the notification is posted.
     */
    protected NotificationManager getNotificationManagerService() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel("ch_1", name, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);

            }
        }
        return mNotificationManager;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "Message: " + remoteMessage.getFrom());
        Log.e(TAG, remoteMessage.getData().toString());

        String title = "";
        String message = "";
        String type = "";
        Uri link = null;

        // Only the data payload is read. A message with no data, or with no "body" key, leaves
        // message empty and no notification is shown.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData().toString());

            if (remoteMessage.getData().containsKey("title")) {
                title = remoteMessage.getData().get("title");
            }

            if (remoteMessage.getData().containsKey("body")) {
                message = remoteMessage.getData().get("body");
            }

            if (remoteMessage.getData().containsKey("link")) {
                link = Uri.parse(remoteMessage.getData().get("link"));

            }

            if (remoteMessage.getData().containsKey("type")) {
                type = remoteMessage.getData().get("type");
            }

        }

        // An empty body suppresses the notification entirely, even when a title or link was sent.
        if (!TextUtils.isEmpty(message))
            sendNotification(title, message, link, type);

    }

    private void sendNotification(String title, String messageBody, Uri link, String type) {
        NotificationManager notificationManager;
        // A missing title falls back to the app name, so the notification never has an empty
        // heading.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (link != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("open_web", link.toString());

            Intent intent = new Intent(this, SignInActivity2.class);
            // The action is set to the current time so each Intent differs. Every PendingIntent
            // here uses request code 0, so an otherwise identical Intent would match an earlier
            // PendingIntent and reuse its old extras.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.putExtras(bundle);
            // These flags bring an existing SignInActivity2 forward instead of stacking a new
            // copy; the URL travels in the "open_web" extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // FLAG_ONE_SHOT lets the PendingIntent be sent only once, so a tap fires it a single
            // time.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Notification notification = new NotificationCompat.Builder(this, "ch_1")
                    .setSmallIcon(R.drawable.www)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{500})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager = getNotificationManagerService();
            // A random id per notification lets several pushes stay visible side by side instead
            // of replacing each other.
            notificationManager.notify(getRequestCode(), notification);

            // Every linked push increases the shared counter and posts MessageEventNormal,
            // whatever its type.
            User.getInstance().count_pushs++;
            EventBus.getDefault().post(new Utils.MessageEventNormal());
        } else {
            Intent intent = new Intent(this, SignInActivity2.class);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // CLEAR_TOP removes activities above an existing SignInActivity2; the push type is
            // passed as the "type" extra.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final Bundle bundle = new Bundle();
            bundle.putString("type", type);
            intent.putExtras(bundle);

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Notification notification = new NotificationCompat.Builder(this, "ch_1")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{500})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentIntent(pendingIntent)
                    .build();

            notificationManager = getNotificationManagerService();
            notificationManager.notify(getRequestCode(), notification);

            User.getInstance().count_pushs++;
            // The event depends on type. "purchase" posts a NotificationEvent carrying the type,
            // an empty type posts MessageEventNormal, and any other type posts no event, although
            // the counter above was still increased.
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("purchase"))
                    EventBus.getDefault().post(new Utils.NotificationEvent(type));
            } else {
                EventBus.getDefault().post(new Utils.MessageEventNormal());
            }

        }
    }

    /**
     * Returns an id in 100..900099. nextInt(900000) yields 0..899999 and 100 is added, so a draw
     * of 42 gives id 142. A new Random is created on each call.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }
}
