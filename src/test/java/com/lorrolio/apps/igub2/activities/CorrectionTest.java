package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.rvas.RVA_Historico;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.paperdb.Paper;

/** Submitting a finished test and its correction (J11), and the history that reopens it (J12). */
@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    static final int[] BUTTONS = {R.id.t1, R.id.t2, R.id.t3, R.id.t4};

    /** Takes a classic test of 10 questions on the first topic: the first right, the second wrong. */
    static TestActivity takeAndFinish(CollapsingTopicsActivity topics, boolean answer) {
        TestActivity a = TestTakingTest.take(topics, 0, 0, 0, 0);
        if (answer) {
            Test t = TestTakingTest.test(a);
            int right = t.getQuestions().get(0).getCorrectAnswer();
            int wrong = t.getQuestions().get(1).getCorrectAnswer() == 1 ? 2 : 1;
            TestTakingTest.page(a, 0).findViewById(BUTTONS[right - 1]).performClick();
            TestTakingTest.page(a, 1).findViewById(BUTTONS[wrong - 1]).performClick();
        }
        action(a, R.id.action_finish);
        press(dialog(a, 20), DialogInterface.BUTTON_POSITIVE);
        press(dialog(a, 22), DialogInterface.BUTTON_POSITIVE);
        return a;
    }

    /** Hands the finished test back up: to the topic list, which hands it to the menu. */
    static void handBack(MainActivity main, CollapsingTopicsActivity topics, TestActivity a) {
        shadowOf(topics).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(topics.isFinishing());
        shadowOf(main).receiveResult(topics.getIntent(), shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
    }

    static boolean queueEmpty() {
        return Paper.book("pending_setTest").getAllKeys().isEmpty();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The pages of the correction's tabs (result, wrong, blank, correct). */
    static Fragment tab(CorrectionActivity c, int position) {
        return c.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    static int rows(Fragment page) {
        return ((RecyclerView) page.getView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    @org.junit.Test
    public void finishedTestIsSentAndItsCorrectionShown() {
        MainActivity main = enter("j11-send");
        CollapsingTopicsActivity topics = boughtTopics(main, "j11-send", GENERAL, 8);
        TestActivity a = takeAndFinish(topics, true);
        handBack(main, topics, a);
        Intent shown = waitOpened(main);
        assertTrue(queueEmpty());

        CorrectionActivity c = Robolectric.buildActivity(CorrectionActivity.class, shown).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View result = tab(c, 0).getView();
        assertEquals("Grade: 1.00", text(result, R.id.grade));
        assertEquals("Correct: 1", text(result, R.id.corrects));
        assertEquals("Points: 10", text(result, R.id.points));
        assertEquals(View.VISIBLE, c.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, rows(tab(c, 1)));
        assertEquals(8, rows(tab(c, 2)));
        assertEquals(1, rows(tab(c, 3)));

        Fragment wrong = tab(c, 1);
        tap(wrong.getView().findViewById(R.id.list), 0);
        press(childDialog(wrong, 82), DialogInterface.BUTTON_POSITIVE);
        Intent mail = opened(c);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:contact%40app.example?subject="));

        // The history reopens it with its answers.
        action(main, R.id.main_history);
        RecyclerView history = main.findViewById(R.id.list);
        waitFor(() -> history.getAdapter() instanceof RVA_Historico && history.getAdapter().getItemCount() == 1);
        tap(history, 0);
        c = Robolectric.buildActivity(CorrectionActivity.class, waitOpened(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(tab(c, 1)));
        assertEquals(8, rows(tab(c, 2)));
        assertEquals(1, rows(tab(c, 3)));
    }

    @org.junit.Test
    public void failedSendStaysQueuedForTheNextTest() {
        MainActivity main = enter("j11-retry");
        CollapsingTopicsActivity topics = boughtTopics(main, "j11-retry", GENERAL, 8);
        TestActivity a = takeAndFinish(topics, true);
        // The module runs out before the test is sent: the backend refuses it.
        backend().grantModuleUntil("j11-retry", 1, System.currentTimeMillis() - 1000);
        handBack(main, topics, a);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(opened(main));
        assertEquals(1, Paper.book("pending_setTest").getAllKeys().size());

        backend().grantModule("j11-retry", 1, 12);
        tap(main.findViewById(R.id.list), GENERAL);
        topics = topics(opened(main), 8);
        a = takeAndFinish(topics, false);
        handBack(main, topics, a);
        waitFor(CorrectionTest::queueEmpty);
        int corrections = 0;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            corrections += i.getComponent() != null && i.getComponent().getClassName().equals(CorrectionActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(2, corrections);
    }

    @org.junit.Test
    public void historyListsTheTestsAndOpensTheirCorrection() {
        MainActivity main = enter("seed-ana");
        action(main, R.id.main_history);
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() instanceof RVA_Historico && list.getAdapter().getItemCount() == 3);
        // Newest first: yesterday's test of topic 101.
        tap(list, 0);
        CorrectionActivity c = Robolectric.buildActivity(CorrectionActivity.class, waitOpened(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Seeded tests are purged: only the result is left.
        assertEquals(View.GONE, c.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) c.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals("Correct: 20", text(tab(c, 0).getView(), R.id.corrects));
    }
}
