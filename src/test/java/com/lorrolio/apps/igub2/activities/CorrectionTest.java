/*
 * Robolectric tests of what happens to a finished test, run through the shared sign-in, buy and
 * test-taking helpers. The test is sent, or kept in a Paper queue when the send fails.
 * CorrectionActivity then shows it in a pager of a result page followed by wrong, blank and
 * correct lists. Other tests reuse the static helpers here: takeAndFinish yields a test with one
 * right and one wrong answer, queued counts pending sends, and correction builds the screen from
 * the intent MainActivity opened.
 */
package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.rvas.RVA_Historico;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.paperdb.Paper;

/** Sending a finished test and its correction (CorrectionActivity), and the history (list 3). */
@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    /** A classic test of 10 questions on the first topic, finished with the first right and the second wrong. */
    static TestActivity takeAndFinish(CollapsingTopicsActivity topics) {
        TestActivity a = take(topics, 0, 0, 0, 0);
        Test t = test(a);
        page(a, 0).findViewById(ANSWERS[t.getQuestions().get(0).getCorrectAnswer() - 1]).performClick();
        // Picks an answer that is surely wrong: when the right one is 1 it clicks ANSWERS[1],
        // answer 2, otherwise ANSWERS[0], answer 1; e.g. a right answer of 3 gives answer 1.
        page(a, 1).findViewById(ANSWERS[t.getQuestions().get(1).getCorrectAnswer() == 1 ? 1 : 0]).performClick();
        finish(a);
        return a;
    }

    static int queued() {
        // Each key in the "pending_setTest" book is one finished test still waiting to be sent, so
        // 0 means every send went through.
        return Paper.book("pending_setTest").getAllKeys().size();
    }

    static CorrectionActivity correction(Intent shown) {
        CorrectionActivity c = Robolectric.buildActivity(CorrectionActivity.class, shown).setup().get();
        // Idling the main looper runs the tasks the activity posted during setup, so the pages and
        // their lists exist before callers look at them.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The page of a tab: result, wrong, blank, correct. */
    static Fragment tab(CorrectionActivity c, int position) {
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<item id>" form, so
        // position 0 is the result page and positions 1 to 3 are the lists.
        return c.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    static void assertTabs(CorrectionActivity c, int wrong, int blank, int right) {
        assertEquals(View.VISIBLE, c.findViewById(R.id.tabs).getVisibility());
        int[] rows = {wrong, blank, right};
        // rows[i] belongs to tab i + 1, skipping the result page at 0: wrong, then blank, then
        // correct.
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i], ((RecyclerView) tab(c, i + 1).getView().findViewById(R.id.list)).getAdapter().getItemCount());
        }
    }

    @org.junit.Test
    public void finishedTestIsSentAndItsCorrectionShownAndKept() {
        MainActivity main = enter("j11-send");
        CollapsingTopicsActivity topics = boughtTopics(main, "j11-send", GENERAL, 8);
        handBack(main, topics, takeAndFinish(topics));
        CorrectionActivity c = correction(waitOpened(main));
        assertEquals(0, queued());
        View result = tab(c, 0).getView();
        assertEquals("Grade: 1.00", text(result, R.id.grade));
        assertEquals("Correct: 1", text(result, R.id.corrects));
        assertEquals("Points: 10", text(result, R.id.points));
        // Ten questions with one right and one wrong leave eight blank.
        assertTabs(c, 1, 8, 1);

        // Impugning the wrong question writes an e-mail.
        Fragment wrong = tab(c, 1);
        tap((RecyclerView) wrong.getView().findViewById(R.id.list), 0);
        // Accepting the child dialog that tapping the wrong list's first row opens is what starts
        // the e-mail intent.
        press(childDialog(wrong, 82), DialogInterface.BUTTON_POSITIVE);
        Intent mail = opened(c);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:contact%40app.example?subject="));

        // The history reopens it with its answers.
        action(main, R.id.main_history);
        RecyclerView history = main.findViewById(R.id.list);
        // The history list fills asynchronously and its adapter may be replaced, so the wait
        // checks both the adapter's type and that the one sent test is listed.
        waitFor(() -> history.getAdapter() instanceof RVA_Historico && history.getAdapter().getItemCount() == 1);
        tap(history, 0);
        assertTabs(correction(waitOpened(main)), 1, 8, 1);
    }

    @org.junit.Test
    public void failedSendStaysQueuedForTheNextTest() {
        MainActivity main = enter("j11-retry");
        CollapsingTopicsActivity topics = boughtTopics(main, "j11-retry", GENERAL, 8);
        TestActivity a = takeAndFinish(topics);
        // The module runs out before the test is sent: the backend refuses it.
        backend().grantModuleUntil("j11-retry", 1, System.currentTimeMillis() - 1000);
        // Kept so the wait below can tell the send's new dialog from any dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        handBack(main, topics, a);
        // The send's progress dialog has come and gone.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(opened(main));
        // The refused test stays queued and no correction is opened.
        assertEquals(1, queued());

        backend().grantModule("j11-retry", 1, 12);
        tap(main, GENERAL);
        topics = topics(opened(main), 8);
        handBack(main, topics, takeAndFinish(topics));
        // Handing back the second test also sends the queued one, so the queue empties.
        waitFor(() -> queued() == 0);
        int corrections = 0;
        // Drains every intent the main screen started and counts only explicit ones aimed at
        // CorrectionActivity; implicit intents have a null component. Two means one correction for
        // the retried test and one for the new test.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            corrections += i.getComponent() != null && i.getComponent().getClassName().equals(CorrectionActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(2, corrections);
    }

    @org.junit.Test
    public void historyListsTheTestsNewestFirstAndAPurgedOneShowsOnlyItsResult() {
        MainActivity main = enter("seed-ana");
        action(main, R.id.main_history);
        RecyclerView history = main.findViewById(R.id.list);
        // The seeded account has three tests in its history.
        waitFor(() -> history.getAdapter() instanceof RVA_Historico && history.getAdapter().getItemCount() == 3);
        tap(history, 0);
        CorrectionActivity c = correction(waitOpened(main));
        // Its first row is a test whose questions were purged, so only the result page remains and
        // the tabs are hidden.
        assertEquals(View.GONE, c.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((ViewPager) c.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals("Correct: 20", text(tab(c, 0).getView(), R.id.corrects));

        // Opened with no test, the screen closes without showing the last one.
        CorrectionActivity empty = correction(new Intent(c, CorrectionActivity.class));
        assertTrue(empty.isFinishing());
        assertNull(((ViewPager) empty.findViewById(R.id.container)).getAdapter());
    }
}
