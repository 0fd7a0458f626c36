/*
 * Exercises MainActivity's module menu through the step helpers of JobSteps: each test signs in,
 * taps module tiles, answers the dialogs they raise and checks the intent that results. The menu
 * and the newsletter prompt run on the main looper with delays, so the helpers advance
 * Robolectric's paused clock instead of sleeping. image scrolls to a tile and idles until its view
 * holder is bound, and waitForThePrompt moves the clock far enough for the prompt to appear.
 * NewsLetterLogic keeps its state across reloads, so the prompt test resets it to start a fresh
 * window.
 */
package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.MainActivity;
import com.lorrolio.apps.igub2.objects.NewsLetterLogic;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The module menu (list 1): its load, the newsletter prompt, and every way of opening a module. */
@RunWith(RobolectricTestRunner.class)
public class ModuleMenuTest {

    static ImageView image(MainActivity main, int tile) {
        RecyclerView menu = main.findViewById(R.id.list);
        // Tiles off screen have no view holder, so the list is scrolled first.
        menu.scrollToPosition(tile);
        waitFor(() -> {
            // Each poll advances the main looper by 20 ms so the scroll and layout can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return menu.findViewHolderForAdapterPosition(tile) != null;
        });
        return menu.findViewHolderForAdapterPosition(tile).itemView.findViewById(R.id.image);
    }

    static void waitForThePrompt() {
        // Advances the clock 2.6 s, running everything posted on the main looper up to then,
        // including the newsletter prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
    }

    @Test
    public void newsletterPromptIsPostponedOrSetsMailing() {
        // Cleared so the prompt is due in this run whatever earlier runs stored.
        NewsLetterLogic.getInstance().destroy();
        MainActivity main = enter("j6-user");
        waitForThePrompt();
        // Dialog 500 is the prompt; its negative button postpones it, so the reload below shows
        // none.
        press(childDialog(list(main), 500), DialogInterface.BUTTON_NEGATIVE);
        reload(main);
        waitForThePrompt();
        assertNull(list(main).getChildFragmentManager().findFragmentByTag("500"));

        // Once the postponement has run out (a new window), it asks again.
        NewsLetterLogic.getInstance().destroy();
        reload(main);
        waitForThePrompt();
        // Accepting sets mailing_accept to "1" once the backend answers.
        press(childDialog(list(main), 500), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(User.getInstance().mailing_accept));
    }

    @Test
    public void unboughtModulesAskBeforeTheirPreviews() {
        MainActivity main = enter("j7-unbought");
        // Each step taps a tile and accepts the dialog of the given type; the dialog type depends
        // on the tile.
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
        // The beta tile's dialog starts no activity.
        assertNull(opened(main));

        // Premium bought meanwhile: the reloaded menu shows its tile in colour, on whichever
        // unbought tile's grey view it is bound to.
        assertNotNull(image(main, PREMIUM).getColorFilter());
        assertNotNull(image(main, PODCAST).getColorFilter());
        backend().grantPremium("j7-unbought");
        reload(main);
        assertNull(image(main, PREMIUM).getColorFilter());
    }

    @Test
    public void boughtModulesOpenTheirTopics() {
        enter("j7-bought");
        // One day in milliseconds, 86,400,000, used to set expiry times two and three days ahead.
        long day = 24L * 3600 * 1000;
        backend().grantModule("j7-bought", 1, 12);
        backend().grantModule("j7-bought", 50, 12);
        backend().grantModule("j7-bought", 40, 12);
        backend().grantModuleUntil("j7-bought", 7, System.currentTimeMillis() + 2 * day);
        backend().grantModuleUntil("j7-bought", 13, System.currentTimeMillis() + 3 * day);
        backend().grantPremium("j7-bought");
        // Premium is read at sign-in: the app learns of the purchases on its next start.
        MainActivity main = enter("j7-bought");

        tap(main, GENERAL);
        assertOpens(opened(main), 24, 1);
        tap(main, PODCAST);
        assertOpens(opened(main), 33, 50);
        tap(main, PREMIUM);
        assertOpens(opened(main), 24, 20);
        tapAndAccept(main, BETA, 84);
        assertOpens(opened(main), 24, 40);
        tap(main, SIMULACROS);
        // The simulation tile asks first, and its negative answer still opens the module's topics.
        press(childDialog(list(main), 81), DialogInterface.BUTTON_NEGATIVE);
        assertOpens(opened(main), 24, 7);
        // Accepting dialog 86 opens the payment page for module 13, granted above with an expiry
        // three days ahead.
        tapAndAccept(main, OFFER, 86);
        assertEquals("https://app.example/pay?app=icnp&module=13&email=j7-bought@example.com", opened(main).getDataString());
    }
}
