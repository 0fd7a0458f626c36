package com.lorrolio.apps.igub2;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.activities.TestActivity;
import com.lorrolio.apps.igub2.activities.TestOptionsFloatingActivity;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.Test;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The steps of the test-taking job tests: the user's taps, the dialogs, and the screens the app
 * starts, built from the Intent it started them with and answered with their result.
 */
public final class JobSteps {

    /** Menu tiles: the menu keeps the backend's module order. */
    public static final int GENERAL = 0, OFFER = 1, SIMULACROS = 3, PREMIUM = 4, BOOK = 5, BETA = 6, PODCAST = 7;
    public static final int[] ANSWERS = {R.id.t1, R.id.t2, R.id.t3, R.id.t4};

    private JobSteps() {
    }

    /**
     * enterApp for a user of its own (purchases and mailing stay with the test), once the menu is
     * in; the starts of the sign-in are dropped, so that opened answers for the menu alone.
     */
    public static MainActivity enter(String id) {
        MainActivity main = enterApp(id, id + "@example.com", "User " + id);
        RecyclerView menu = main.findViewById(R.id.list);
        waitFor(() -> menu.getAdapter().getItemCount() == 8);
        opened(main);
        return main;
    }

    public static Fragment list(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Selects the item of the activity's toolbar menu (0: a list's reload action). */
    public static void action(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's reload action, once the menu is in again. */
    public static void reload(MainActivity main) {
        action(main, 0);
        RecyclerView menu = main.findViewById(R.id.list);
        waitFor(() -> menu.getAdapter().getItemCount() == 8);
    }

    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(Activity activity, int position) {
        tap((RecyclerView) activity.findViewById(R.id.list), position);
    }

    /** A dialog a fragment shows (under its type's tag), once it is up. */
    public static DialogFragment childDialog(Fragment f, int type) {
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(String.valueOf(type)) != null);
        return (DialogFragment) f.getChildFragmentManager().findFragmentByTag(String.valueOf(type));
    }

    public static void press(DialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tile and accepts the dialog it shows. */
    public static void tapAndAccept(MainActivity main, int tile, int dialog) {
        tap(main, tile);
        press(childDialog(list(main), dialog), DialogInterface.BUTTON_POSITIVE);
    }

    /** The activity last started from the host (null when none since the last call). */
    public static Intent opened(Activity host) {
        ShadowActivity.IntentForResult last = shadowOf(host).getNextStartedActivityForResult();
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            // Older starts are dropped.
        }
        return last == null ? null : last.intent;
    }

    /** Like opened, once the host has started it (the app may get there through the network). */
    public static Intent waitOpened(Activity host) {
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return opened(host);
    }

    public static void assertOpens(Intent i, int from, int moduleId) {
        assertNotNull(i);
        assertEquals(CollapsingTopicsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(from, i.getIntExtra("from", 0));
        assertEquals(moduleId, ((Module) i.getSerializableExtra("module")).id);
    }

    /** The topic list started with the intent, once its topics are in. */
    public static CollapsingTopicsActivity topics(Intent intent, int count) {
        CollapsingTopicsActivity activity = Robolectric.buildActivity(CollapsingTopicsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return activity;
    }

    /** The user buys modules 1 and 13 and opens the topics of the module on the tile. */
    public static CollapsingTopicsActivity boughtTopics(MainActivity main, String user, int tile, int count) {
        backend().grantModule(user, 1, 12);
        backend().grantModule(user, 13, 12);
        reload(main);
        tap(main, tile);
        return topics(opened(main), count);
    }

    public static CollapsingTopicsActivity boughtTopics(String user, int tile, int count) {
        return boughtTopics(enter(user), user, tile, count);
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

    /** Taps the topic and makes the choices its option screens ask for. */
    public static void pick(CollapsingTopicsActivity topics, int topic, int... choices) {
        tap(topics, topic);
        for (int c : choices) {
            choose(topics, c);
        }
    }

    /** The test the topic list started TestActivity with. */
    public static Test startedTest(Activity topics) {
        Intent i = waitOpened(topics);
        assertEquals(TestActivity.class.getName(), i.getComponent().getClassName());
        return (Test) i.getSerializableExtra("test");
    }

    /** Picks the topic and choices, and opens the test the list starts. */
    public static TestActivity take(CollapsingTopicsActivity topics, int topic, int... choices) {
        pick(topics, topic, choices);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, waitOpened(topics)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The test as TestActivity got it. */
    public static Test test(TestActivity a) {
        return (Test) a.getIntent().getSerializableExtra("test");
    }

    /** Pages to question i and gives its view (the pages are fragments tagged "f" + position). */
    public static View page(TestActivity a, int i) {
        ((ViewPager2) a.findViewById(R.id.container)).setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentByTag("f" + i).getView();
    }

    /** Finishes the test from its menu, confirming dialogs 20 and 22. */
    public static void finish(TestActivity a) {
        action(a, R.id.action_finish);
        press(dialog(a, 20), DialogInterface.BUTTON_POSITIVE);
        press(dialog(a, 22), DialogInterface.BUTTON_POSITIVE);
    }

    /** Hands the finished test's result to the topic list, and the list's result to the menu. */
    public static void handBack(MainActivity main, CollapsingTopicsActivity topics, TestActivity a) {
        shadowOf(topics).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(topics.isFinishing());
        shadowOf(main).receiveResult(topics.getIntent(), shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
