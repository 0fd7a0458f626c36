/*
 * Robolectric tests of ad display. A user with no purchase sees the banner on a module's topic
 * list, and the test screen tries an interstitial. A user granted a module gets the banner hidden.
 * Ad requests are checked through the app's log lines, not through a loaded ad.
 */
package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.TestSupport.*;
import static com.lorrolio.apps.igub2.fragments.ListsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.fragments.FRAG_LIST;
import com.lorrolio.apps.igub2.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * True when any line logged under the tag so far begins with the prefix.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    /** Answers the option screen the host started for a result with the option at position. */
    private static void pick(Activity host, int position) {
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        // Taking the start off the queue lets the next pick wait for the following option screen.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        TestOptionsFloatingActivity options = Robolectric.buildActivity(TestOptionsFloatingActivity.class, request.intent).setup().get();
        ((ListView) options.findViewById(R.id.list)).performItemClick(null, position, position);
        // Passing the options activity's result back drives the host to its next step, either
        // another option screen or the test.
        shadowOf(host).receiveResult(request.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
    }

    @Test
    public void withNothingBoughtTheBannerAndTheInterstitialAreRequested() {
        MainActivity main = enterAs("ads-free");
        FRAG_LIST modules = (FRAG_LIST) main.getSupportFragmentManager().findFragmentByTag("1");
        tap(modules, R.id.title, "Temario general");
        // Without a purchase, tapping the module first asks through dialog 15; confirming it
        // starts the topic list.
        Intent preview = nextStarted(main, () -> press(dialog(modules, 15), DialogInterface.BUTTON_POSITIVE));
        CollapsingTopicsActivity topics = Robolectric.buildActivity(CollapsingTopicsActivity.class, preview).setup().get();
        assertEquals(View.VISIBLE, topics.findViewById(R.id.adView).getVisibility());
        // The banner's failure message shows that a load request was made.
        waitFor(() -> logged("TAG", "Ad failed"));

        // A preview topic in mode 9 with 10 questions starts the test at once.
        FRAG_LIST previewTopics = (FRAG_LIST) topics.getSupportFragmentManager().findFragmentByTag("25");
        // Rows must be laid out before a row can be found by its title.
        waitFor(() -> previewTopics.getView() != null && list(previewTopics).getChildCount() > 0);
        tap(previewTopics, R.id.title, "Demostración");
        pick(topics, 6);
        pick(topics, 0);
        waitFor(() -> shadowOf(topics).peekNextStartedActivityForResult() != null);
        Robolectric.buildActivity(TestActivity.class, shadowOf(topics).getNextStartedActivityForResult().intent).setup();
        // The interstitial's attempt is seen through this log line from TestActivity.
        waitFor(() -> logged("TestActivity", "No ad to show"));
    }

    @Test
    public void withABoughtModuleTheBannerIsHidden() {
        MainActivity main = enterAs("ads-buyer");
        backend().grantModule("ads-buyer", 1, 12);
        menu(main).performIdentifierAction(0, 0);
        // The menu's reload fetches the user again; this waits until the grant is seen.
        waitFor(() -> User.getInstance().algunComprat());
        FRAG_LIST modules = (FRAG_LIST) main.getSupportFragmentManager().findFragmentByTag("1");
        waitFor(() -> list(modules).getChildCount() > 0);
        // With the module bought, the tap opens the topics at once, with no dialog.
        Intent bought = nextStarted(main, () -> tap(modules, R.id.title, "Temario general"));
        CollapsingTopicsActivity topics = Robolectric.buildActivity(CollapsingTopicsActivity.class, bought).setup().get();
        // INVISIBLE, not GONE: the banner's space stays in the layout.
        assertEquals(View.INVISIBLE, topics.findViewById(R.id.adView).getVisibility());
    }
}
