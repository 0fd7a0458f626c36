/*
 * Drives the push-message service of a user signed in through enterApp, with the main menu already
 * loaded. A new token is written to Paper under PushId. A push with a title and no body shows
 * nothing, while one with a body and a link posts a notification whose content intent opens
 * SignInActivity2, which hands the link to a browser and finishes. A purchase push posts a second
 * notification and reloads the menus held by the User singleton, which moduleOpen reads.
 */
package com.lorrolio.apps.igub2.services;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.Menu;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * True when the first menu row with this module id is enabled; a null menu list, or no row
     * with that id, gives false.
     */
    private static boolean moduleOpen(int id) {
        if (User.getInstance().menus != null) {
            for (Menu m : User.getInstance().menus) {
                if (m.id_module == id) {
                    return m.enabled;
                }
            }
        }
        return false;
    }

    @Test
    public void pushesNotifyOpenTheirLinkAndAPurchaseReloadsTheMenu() {
        RecyclerView menu = enterApp("push-1", "pau@example.com", "Pau").findViewById(R.id.list);
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // The new token is stored at once, so the next backend calls can send it as PushId.
        service.onNewToken("token-2");
        assertEquals("token-2", Paper.book().read("PushId"));

        // With no body the message is dropped: no notification is posted.
        service.onMessageReceived(new RemoteMessage("push", Map.of("title", "Sin cuerpo")));
        assertEquals(0, notifications.size());

        service.onMessageReceived(new RemoteMessage("push", Map.of("title", "Novedad", "body", "Mira esto", "link", "https://app.example/novedad")));
        assertEquals(1, notifications.size());
        Notification withLink = notifications.getAllNotifications().get(0);
        // getSavedIntent gives back the intent the PendingIntent wraps, so the activity can be
        // built with it directly instead of firing the PendingIntent.
        Intent open = shadowOf(withLink.contentIntent).getSavedIntent();
        SignInActivity2 signIn = Robolectric.buildActivity(SignInActivity2.class, open).setup().get();
        Intent browser = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/novedad", browser.getDataString());
        // SignInActivity2 only hands on the link here: it starts the view intent and finishes.
        assertTrue(signIn.isFinishing());

        // Module 1 starts closed and is granted before the purchase push, so the menu reload that
        // push sets off is what opens it.
        assertFalse(moduleOpen(1));
        backend().grantModule("push-1", 1, 1);
        service.onMessageReceived(new RemoteMessage("push", Map.of("body", "Gracias por tu compra", "type", "purchase")));
        assertEquals(2, notifications.size());
        // The reload is not done when onMessageReceived returns, so the test polls until the
        // module shows as enabled.
        waitFor(() -> moduleOpen(1));
    }
}
