/*
 * Tests the app's list screens under Robolectric and supplies the helpers that other fragment
 * tests import statically. A test signs in with enterAs, picks a list from the toolbar menu with
 * open, reads row texts with column, taps rows with tap, and answers the list's dialogs with
 * dialog and press; nextStarted captures the activity that a step starts. Lists and dialogs are
 * looked up as fragments tagged with their numeric type. Every helper waits through waitFor
 * because data loads, fragment transactions and dialogs all arrive asynchronously. The row helpers
 * see only the rows laid out on screen, not the whole adapter.
 */
package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.activities.NearestUserActivity;
import com.lorrolio.apps.igub2.activities.SignInActivity2;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Signs in and enters as a user of the test's own, who has bought nothing unless the test buys. */
    public static MainActivity enterAs(String id) {
        // The email is the id followed by a fixed domain, so it reappears in the payment URL that
        // the buyer test expects.
        return enterApp(id, id + "@example.com", "User " + id);
    }

    public static Menu menu(MainActivity main) {
        // The toolbar's menu, which each list fragment refills with its own items.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the list from MainActivity's options menu; waits for its rows and its own menu items. */
    public static FRAG_LIST open(MainActivity main, int item, int type) {
        // The current first item is kept as an object so the wait below can tell when the new
        // fragment has rebuilt the menu.
        Object firstItem = menu(main).getItem(0);
        menu(main).performIdentifierAction(item, 0);
        // The fragment transaction completes later; the list is found by its type used as the tag.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(type)) != null);
        FRAG_LIST frag = (FRAG_LIST) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(type));
        // Returns only once the view exists, at least one row is laid out and item 0 is a
        // different object; a list with no rows never passes, so the empty My modules case is
        // waited on by hand.
        waitFor(() -> frag.getView() != null && list(frag).getChildCount() > 0 && menu(main).getItem(0) != firstItem);
        return frag;
    }

    public static RecyclerView list(FRAG_LIST frag) {
        // requireView throws if the fragment has no view yet, so this is used after open's wait.
        return frag.requireView().findViewById(R.id.list);
    }

    /** The text of a view in each row on screen. */
    public static List<String> column(FRAG_LIST frag, int viewId) {
        List<String> texts = new ArrayList<>();
        // Only the RecyclerView's children count, so rows scrolled off screen are absent and each
        // position matches getChildAt.
        for (int i = 0; i < list(frag).getChildCount(); i++) {
            texts.add(((TextView) list(frag).getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row on screen whose view viewId shows text. */
    public static void tap(FRAG_LIST frag, int viewId, String text) {
        // A text not on screen gives index -1, getChildAt returns null and the click fails with a
        // NullPointerException.
        list(frag).getChildAt(column(frag, viewId).indexOf(text)).performClick();
    }

    /** The list's dialog of this type, once it is up. */
    public static AlertDialog dialog(FRAG_LIST frag, int type) {
        // The dialog fragment sits in the list's child fragment manager under its type, and its
        // Dialog is created after the fragment is added, so the wait covers both.
        waitFor(() -> frag.getChildFragmentManager().findFragmentByTag(String.valueOf(type)) instanceof DialogFragment
                && ((DialogFragment) frag.getChildFragmentManager().findFragmentByTag(String.valueOf(type))).getDialog() != null);
        return (AlertDialog) ((DialogFragment) frag.getChildFragmentManager().findFragmentByTag(String.valueOf(type))).getDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        // Waits for the dismissal, so the next step sees the state the button left behind.
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** The activities started so far are forgotten; the next one started is returned. */
    public static Intent nextStarted(Activity host, Runnable action) {
        while (shadowOf(host).getNextStartedActivity() != null) ;
        // The queue was drained just before, so whatever appears next was started by this action.
        action.run();
        // Peek waits without consuming; the get below takes the intent off the queue.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void newsAndNotificationsLoadCountTheViewAndKeepTheAccessTimes() {
        MainActivity main = enterAs("lists-news");
        // A first sign-in finds unseen news and notifications.
        assertTrue(User.getInstance().count_news > 0 && User.getInstance().count_pushs > 0);

        FRAG_LIST news = open(main, R.id.main_news, 2);
        assertEquals("Nuevos tests disponibles", column(news, R.id.title).get(0));
        // The view count is read before the tap so the increment below is measured against it.
        int views = backend().store().newsViews("1");
        Intent web = nextStarted(main, () -> tap(news, R.id.title, "Nuevos tests disponibles"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app.example/news/1", web.getDataString());
        // The backend records the view after the browser intent is started, so the new count is
        // awaited.
        waitFor(() -> backend().store().newsViews("1") == views + 1);

        FRAG_LIST pushs = open(main, R.id.main_notifications, 23);
        // The adapter's count covers every item, including rows not on screen.
        assertEquals(3, list(pushs).getAdapter().getItemCount());
        assertEquals("Nuevo simulacro", column(pushs, R.id.title).get(0));

        // The next sign-in counts only what came after these visits.
        enterAs("lists-news");
        assertEquals(0, User.getInstance().count_news);
        assertEquals(0, User.getInstance().count_pushs);
    }

    @Test
    public void rankingFiltersByIntervalShowsStealthAvatarsUncroppedAndOpensTheUser() {
        MainActivity main = enterAs("lists-rank");
        FRAG_LIST rank = open(main, R.id.main_ranking, 4);
        // The week: Ana 200, Luis 100, Marta 40, then the users of other tests with fewer points.
        assertEquals(List.of("Ana", "Luis", "Marta"), column(rank, R.id.name).subList(0, 3));
        assertEquals(List.of("200", "100", "40"), column(rank, R.id.obs).subList(0, 3));
        // Luis is in stealth mode: his avatar is drawn as is, the others' cropped to a circle.
        waitFor(() -> avatar(rank, 0) != null && avatar(rank, 1) != null);
        // A fully transparent corner pixel shows the first row's avatar was cropped to a circle;
        // the second row's corner stays opaque.
        assertEquals(0, Color.alpha(avatar(rank, 0).getPixel(0, 0)));
        assertEquals(0xff, Color.alpha(avatar(rank, 1).getPixel(0, 0)));

        // Item id 0 of the ranking's own menu opens the interval filter, dialog type 40.
        menu(main).performIdentifierAction(0, 0);
        AlertDialog filter = dialog(rank, 40);
        // Picks the interval at position 3, which reloads the ranking with a new leader.
        filter.getListView().performItemClick(null, 3, 3);
        // The reload is awaited through a name the list has to show under the new interval.
        waitFor(() -> column(rank, R.id.name).contains("Pablo"));
        assertEquals(List.of("Pablo", "Ana", "Luis", "Marta"), column(rank, R.id.name).subList(0, 4));

        Intent user = nextStarted(main, () -> tap(rank, R.id.name, "Luis"));
        // The started intent is replayed into a built NearestUserActivity to check that the
        // details it carries reach that screen.
        NearestUserActivity nearest = Robolectric.buildActivity(NearestUserActivity.class, user).setup().get();
        assertEquals("Luis", ((TextView) nearest.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) nearest.findViewById(R.id.text)).getText().toString().startsWith("550 points, 2 tests"));
    }

    private static Bitmap avatar(FRAG_LIST rank, int row) {
        // An image that faded in is a TransitionDrawable whose layer 1 is the loaded picture;
        // anything other than a bitmap yields null, so callers keep waiting.
        Drawable d = ((ImageView) list(rank).getChildAt(row).findViewById(R.id.avatar)).getDrawable();
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void myModulesOfferRenewalToThePaymentPageAndPaymentsListThePurchases() {
        MainActivity main = enterAs("lists-buyer");
        // Nothing bought: every module is filtered out, and the list says it is empty.
        menu(main).performIdentifierAction(R.id.main_my_modules, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("6") != null);
        View empty = main.getSupportFragmentManager().findFragmentByTag("6").requireView().findViewById(R.id.empty_content);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // Two modules granted, so the reopened list has exactly two rows.
        backend().grantModule("lists-buyer", 1, 12);
        backend().grantModule("lists-buyer", 13, 3);

        FRAG_LIST modules = open(main, R.id.main_my_modules, 6);
        assertEquals(List.of("Temario general", "Psicotécnicos"), column(modules, R.id.title));
        tap(modules, R.id.title, "Psicotécnicos");
        // This module's dialog is type 14, dismissed with its negative button.
        press(dialog(modules, 14), DialogInterface.BUTTON_NEGATIVE);
        tap(modules, R.id.title, "Temario general");
        // The other module raises dialog 12, whose positive button opens the payment page with the
        // module id and the user's email.
        Intent pay = nextStarted(main, () -> press(dialog(modules, 12), DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://app.example/pay?app=icnp&module=1&email=lists-buyer@example.com", pay.getDataString());

        FRAG_LIST payments = open(main, R.id.main_payments, 7);
        // Payments list the same two purchases in the reverse of My modules' order.
        assertEquals(List.of("Psicotécnicos", "Temario general"), column(payments, R.id.title));
    }

    @Test
    public void referenceListsLoadSearchAndShowTheEntryOnlyAfterAPurchase() {
        MainActivity main = enterAs("lists-reader");
        // The three arrays run in parallel: each index gives a list's menu item and type, its
        // search text, and its item counts before and after the search.
        int[][] lists = {{R.id.main_terms, 26}, {R.id.main_codes, 27}, {R.id.main_acronyms, 29}, {R.id.main_sizes, 30}, {R.id.main_weights, 35}};
        String[] queries = {"recibo", "cifras", "paq", "carta", "paquete"};
        // For codes, {4, 3}: four entries, three left once "cifras" is typed.
        int[][] counts = {{5, 1}, {4, 3}, {4, 1}, {4, 2}, {4, 2}};
        for (int i = 0; i < lists.length; i++) {
            FRAG_LIST frag = open(main, lists[i][0], lists[i][1]);
            assertEquals(counts[i][0], list(frag).getAdapter().getItemCount());
            ((SearchView) menu(main).findItem(R.id.action_search).getActionView()).setQuery(queries[i], false);
            // Copied to a local because the lambda needs an effectively final value, which
            // counts[i][1] with a changing i is not.
            int shown = counts[i][1];
            waitFor(() -> list(frag).getAdapter().getItemCount() == shown);
            // Before any purchase, tapping an entry raises dialog 4 instead of the entry; its
            // positive button closes it.
            list(frag).getChildAt(0).performClick();
            press(dialog(frag, 4), DialogInterface.BUTTON_POSITIVE);
        }

        backend().grantModule("lists-reader", 1, 12);
        // Opening My modules after the grant makes the app load the purchase.
        open(main, R.id.main_my_modules, 6);
        FRAG_LIST codes = open(main, R.id.main_codes, 27);
        tap(codes, R.id.title, "CP");
        // Dialog 0 shows the entry's text followed by its term.
        TextView entry = dialog(codes, 0).findViewById(android.R.id.message);
        assertEquals("Código postal: cinco cifras que identifican la zona de reparto. -> CP", entry.getText().toString());
    }
}
