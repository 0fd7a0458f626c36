package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.NewsLetterLogic;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModuleMenuTest {

    // Tile positions: the menu keeps the backend's module order.
    static final int GENERAL = 0, OFFER = 1, PREMIUM = 4, BOOK = 5, BETA = 6, PODCAST = 7, SIMULACROS = 3;

    /** enterApp for a user of its own, so that purchases and mailing stay with this test. */
    static MainActivity enter(String id) {
        SignInActivity2 activity = launch();
        signIn(activity, account(id, id + "@example.com", "User " + id));
        activity.findViewById(R.id.enter).performClick();
        waitFor(activity::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        return main;
    }

    static Fragment list(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The toolbar's reload action, then the reloaded menu. */
    static void reload(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(0, 0));
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
    }

    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DialogFragment childDialog(Fragment f, int type) {
        waitFor(() -> f.getChildFragmentManager().findFragmentByTag(String.valueOf(type)) != null);
        return (DialogFragment) f.getChildFragmentManager().findFragmentByTag(String.valueOf(type));
    }

    static void press(DialogFragment d, int which) {
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a tap on the tile shows, answered with its positive button. */
    static void tapAndAccept(MainActivity main, int position, int dialog) {
        tap(main.findViewById(R.id.list), position);
        press(childDialog(list(main), dialog), DialogInterface.BUTTON_POSITIVE);
    }

    /** The activity last started (null when none since the last call). */
    static Intent opened(MainActivity main) {
        ShadowActivity.IntentForResult last = shadowOf(main).getNextStartedActivityForResult();
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // Older starts are dropped.
        }
        return last == null ? null : last.intent;
    }

    static void assertOpens(Intent i, int from, int moduleId) {
        assertNotNull(i);
        assertEquals(CollapsingTopicsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(from, i.getIntExtra("from", 0));
        assertEquals(moduleId, ((Module) i.getSerializableExtra("module")).id);
    }

    @Test
    public void menuLoadsAndNewsletterPromptPostponesOrSetsMailing() {
        NewsLetterLogic.getInstance().destroy();
        MainActivity main = enter("j6-user");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        press(childDialog(list(main), 500), DialogInterface.BUTTON_NEGATIVE);

        reload(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertNull(list(main).getChildFragmentManager().findFragmentByTag("500"));

        NewsLetterLogic.getInstance().destroy();
        reload(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        press(childDialog(list(main), 500), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(User.getInstance().mailing_accept));
    }

    @Test
    public void unboughtModulesAskBeforeTheirPreviews() {
        MainActivity main = enter("j7-unbought");
        tapAndAccept(main, GENERAL, 15);
        assertOpens(opened(main), 25, 1);
        tapAndAccept(main, PODCAST, 15);
        assertOpens(opened(main), 34, 50);
        tapAndAccept(main, OFFER, 13);
        assertOpens(opened(main), 25, 13);
        tapAndAccept(main, PREMIUM, 4);
        tapAndAccept(main, BOOK, 87);
        assertEquals("https://content-site.example/books", opened(main).getDataString());
        tapAndAccept(main, BETA, 85);
        assertNull(opened(main));
    }

    @Test
    public void boughtModulesOpenTheirTopics() {
        MainActivity main = enter("j7-bought");
        long day = 24L * 3600 * 1000;
        backend().grantModule("j7-bought", 1, 12);
        backend().grantModule("j7-bought", 50, 12);
        backend().grantModule("j7-bought", 40, 12);
        backend().grantModuleUntil("j7-bought", 7, System.currentTimeMillis() + 2 * day);
        backend().grantModuleUntil("j7-bought", 13, System.currentTimeMillis() + 3 * day);
        backend().grantPremium("j7-bought");
        // Premium is read at sign-in: the app learns of the purchases on its next start.
        main = enter("j7-bought");

        tap(main.findViewById(R.id.list), GENERAL);
        assertOpens(opened(main), 24, 1);
        tap(main.findViewById(R.id.list), PODCAST);
        assertOpens(opened(main), 33, 50);
        tap(main.findViewById(R.id.list), PREMIUM);
        assertOpens(opened(main), 24, 20);
        tapAndAccept(main, BETA, 84);
        assertOpens(opened(main), 24, 40);
        tap(main.findViewById(R.id.list), SIMULACROS);
        press(childDialog(list(main), 81), DialogInterface.BUTTON_NEGATIVE);
        assertOpens(opened(main), 24, 7);
        tapAndAccept(main, OFFER, 86);
        assertEquals("https://app.example/pay?app=icnp&module=13&email=j7-bought@example.com", opened(main).getDataString());
    }
}
