package com.lorrolio.apps.igub2.services;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.Media;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.rvas.RVA_Medias;
import com.lorrolio.apps.igub2.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private static final String USER = "108800000050";

    @Test
    public void podcastListPlaysItsMediasThroughTheService() {
        SignInActivity2 signIn = launch();
        signIn(signIn, account(USER, "pod@example.com", "Pod Test"));
        signIn.findViewById(R.id.enter).performClick();
        waitFor(signIn::isFinishing);
        backend().grantModule(USER, 50, 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        RecyclerView menu = main.findViewById(R.id.list);
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0);
        int row = 0;
        while (User.getInstance().menus.get(row).id_module != 50) {
            row++;
        }
        click(menu, row);

        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(33, list.getIntExtra("from", 0));
        CollapsingTopicsActivity screen = Robolectric.buildActivity(CollapsingTopicsActivity.class, list).setup().get();
        RecyclerView medias = screen.findViewById(R.id.list);
        ServiceController<MusicService2> service = startService(medias, 1);

        // The player asks the backend for the first media with the user's headers; the list and
        // the notification follow it.
        step(MusicServiceTest::playing);
        assertTrue(playing(medias, 0));
        Backend.MediaRequest request = backend().mediaRequest("501");
        assertEquals(200, request.status());
        assertNotNull(request.headers().getFirst("Authorization"));
        assertNotNull(request.headers().getFirst("PushId"));
        assertEquals("icnp", request.headers().getFirst("AppName"));
        assertEquals("android", request.headers().getFirst("Type"));
        assertEquals("android", request.headers().getFirst("system"));
        Notification notification = notification();
        assertEquals("Episodio 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // A tap on the current item pauses it; one on another switches to it and plays.
        click(medias, 0);
        waitFor(() -> !playing() && !media(medias, 0).isPlaying);
        click(medias, 1);
        waitFor(() -> playing(medias, 1) && !media(medias, 0).isPlaying);
        // 502 is no preview: only the token of a user who bought the module plays it.
        step(() -> backend().mediaRequest("502") != null && playing());
        assertEquals(200, backend().mediaRequest("502").status());

        // Signing out kills the service; the media screen closes.
        EventBus.getDefault().post(new Utils.SendKillService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitFor(screen::isFinishing);
    }

    @Test
    public void podcastPreviewPlaysItsFreeMedia() {
        MainActivity main = enter("pod-preview");
        tapAndAccept(main, PODCAST, 15);
        Intent list = opened(main);
        assertEquals(34, list.getIntExtra("from", 0));
        RecyclerView medias = Robolectric.buildActivity(CollapsingTopicsActivity.class, list).setup().get().findViewById(R.id.list);
        // A second start command comes before the first start has its player.
        startService(medias, 2);
        // The player starts from the preview, the first item; only the preview is served.
        step(MusicServiceTest::playing);
        assertTrue(playing(medias, 0));

        // Signing out releases the one player: no notification of a player is left to answer
        // its buttons.
        EventBus.getDefault().post(new Utils.SendKillService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(PlayerNotificationManager.ACTION_PAUSE)));
    }

    /**
     * Once the list has its three medias, hands the service the start the list asked for 600 ms
     * later, starts times in a row before the main looper runs on.
     */
    private static ServiceController<MusicService2> startService(RecyclerView medias, int starts) {
        waitFor(() -> medias.getAdapter() instanceof RVA_Medias && medias.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // From here a frame does not move the clock: the player moves on only as fast as step lets it.
        ShadowChoreographer.setPaused(true);
        ServiceController<MusicService2> service = Robolectric.buildService(MusicService2.class, start).create();
        for (int id = 1; id <= starts; id++) {
            service.get().onStartCommand(start, 0, id);
        }
        return service;
    }

    /** Taps the row, scrolling to it first when it is not laid out; frames need the clock to move. */
    private static void click(RecyclerView list, int position) {
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                return list.findViewHolderForAdapterPosition(position) != null;
            });
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(MusicService2.NOTIFICATION_ID);
    }

    /** The notification shows a running chronometer only while the player plays. */
    private static boolean playing() {
        return notification() != null && notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER);
    }

    /** The player's thread waits on the paused clock: it moves on 1 ms at a time until the condition holds. */
    private static void step(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            return condition.getAsBoolean();
        });
    }

    private static Media media(RecyclerView list, int position) {
        return ((RVA_Medias.ViewHolder) list.findViewHolderForAdapterPosition(position)).mItem;
    }

    private static boolean playing(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position) != null && media(list, position).isPlaying;
    }
}
