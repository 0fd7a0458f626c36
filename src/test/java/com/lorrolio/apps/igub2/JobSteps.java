package com.lorrolio.apps.igub2;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.activities.TestActivity;
import com.lorrolio.apps.igub2.activities.TestOptionsFloatingActivity;
import com.lorrolio.apps.igub2.objects.Module;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Steps of the job tests past the sign-in: the user's taps, the dialogs and the started screens. */
public final class JobSteps {

    private JobSteps() {
    }

    /** Tile positions: the menu keeps the backend's module order. */
    public static final int GENERAL = 0, OFFER = 1, SIMULACROS = 3, PREMIUM = 4, BOOK = 5, BETA = 6, PODCAST = 7;

    /** enterApp for a user of its own, so that purchases and mailing stay with this test. */
    public static MainActivity enter(String id) {
        SignInActivity2 activity = launch();
        signIn(activity, account(id, id + "@example.com", "User " + id));
        activity.findViewById(R.id.enter).performClick();
        waitFor(activity::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        return main;
    }

    public static Fragment list(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The toolbar's reload action, then the reloaded menu. */
    public static void reload(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0));
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
    }

    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DialogFragment childDialog(Fragment f, int type) {
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(String.valueOf(type)) != null);
        return (DialogFragment) f.getChildFragmentManager().findFragmentByTag(String.valueOf(type));
    }

    public static void press(DialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a tap on the tile shows, answered with its positive button. */
    public static void tapAndAccept(MainActivity main, int position, int dialog) {
        tap(main.findViewById(R.id.list), position);
        press(childDialog(list(main), dialog), DialogInterface.BUTTON_POSITIVE);
    }

    /** The activity last started (null when none since the last call). */
    public static Intent opened(Activity main) {
        ShadowActivity.IntentForResult last = shadowOf(main).getNextStartedActivityForResult();
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // Older starts are dropped.
        }
        return last == null ? null : last.intent;
    }

    public static void assertOpens(Intent i, int from, int moduleId) {
        assertNotNull(i);
        assertEquals(CollapsingTopicsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(from, i.getIntExtra("from", 0));
        assertEquals(moduleId, ((Module) i.getSerializableExtra("module")).id);
    }

    /** The topic list an opened tile started, once its count of topics has loaded. */
    public static CollapsingTopicsActivity topics(Intent intent, int count) {
        CollapsingTopicsActivity activity = Robolectric.buildActivity(CollapsingTopicsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return activity;
    }

    /** Like opened, once the activity has been started (the app gets there through the network). */
    public static Intent waitOpened(Activity host) {
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return opened(host);
    }

    /** Answers the option screen the host started with the option at position; returns how many it offered. */
    public static int choose(Activity host, int position) {
        Intent request = waitOpened(host);
        TestOptionsFloatingActivity options = Robolectric.buildActivity(TestOptionsFloatingActivity.class, request).setup().get();
        ListView list = options.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        shadowOf(host).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        return list.getAdapter().getCount();
    }

    /** The test the host started TestActivity with. */
    public static com.lorrolio.apps.igub2.objects.Test startedTest(Activity host) {
        Intent i = waitOpened(host);
        assertEquals(TestActivity.class.getName(), i.getComponent().getClassName());
        return (com.lorrolio.apps.igub2.objects.Test) i.getSerializableExtra("test");
    }

    /** A user with modules 1 and 13 bought, in the topics of the module on the tile. */
    public static CollapsingTopicsActivity boughtTopics(String user, int tile, int count) {
        return boughtTopics(enter(user), user, tile, count);
    }

    public static CollapsingTopicsActivity boughtTopics(MainActivity main, String user, int tile, int count) {
        backend().grantModule(user, 1, 12);
        backend().grantModule(user, 13, 12);
        reload(main);
        tap(main.findViewById(R.id.list), tile);
        return topics(opened(main), count);
    }

    /** Selects the item of the activity's toolbar menu. */
    public static void action(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
