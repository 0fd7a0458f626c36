package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.button.MaterialButton;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TestTakingTest {

    static final int[] BUTTONS = {R.id.t1, R.id.t2, R.id.t3, R.id.t4};

    /** Taps the topic, picks the options and opens the test the list starts. */
    static TestActivity take(CollapsingTopicsActivity topics, int topic, int... choices) {
        tap(topics.findViewById(R.id.list), topic);
        for (int c : choices) {
            choose(topics, c);
        }
        TestActivity activity = Robolectric.buildActivity(TestActivity.class, waitOpened(topics)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Test test(TestActivity a) {
        return (Test) a.getIntent().getSerializableExtra("test");
    }

    /** The view of the page showing question i (pages are fragments tagged "f" + position). */
    static View page(TestActivity a, int i) {
        ((ViewPager2) a.findViewById(R.id.container)).setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + i);
        return f.getView();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    static int seconds(String mmss) {
        return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
    }

    static int tint(View v) {
        return ((MaterialButton) v).getBackgroundTintList().getDefaultColor();
    }

    @org.junit.Test
    public void answersAreMarkedAsThePlayModeSaysAndTheClockRuns() {
        CollapsingTopicsActivity topics = boughtTopics("j10-modes", GENERAL, 8);
        TestActivity classic = take(topics, 0, 0, 0, 0);
        assertEquals("1 / 10", text(classic, R.id.n_question));
        page(classic, 0).findViewById(R.id.t2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, test(classic).getQuestions().get(0).getSelected());
        assertEquals(1, ((ViewPager2) classic.findViewById(R.id.container)).getCurrentItem());
        assertEquals("2 / 10", text(classic, R.id.n_question));
        // The clock and its ring go down a second a tick.
        DonutProgress ring = classic.findViewById(R.id.progressbar);
        float ringBefore = ring.getProgress();
        int secondsBefore = seconds(text(classic, R.id.timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(secondsBefore - 5, seconds(text(classic, R.id.timer)));
        assertEquals(ringBefore - 5, ring.getProgress(), 0);

        TestActivity learning = take(topics, 0, 1, 0, 0);
        Question q = test(learning).getQuestions().get(0);
        int wrong = q.getCorrectAnswer() == 1 ? 2 : 1;
        View p = page(learning, 0);
        p.findViewById(BUTTONS[wrong - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContextCompat.getColor(learning, R.color.answer_incorrect), tint(p.findViewById(BUTTONS[wrong - 1])));
        assertEquals(ContextCompat.getColor(learning, R.color.answer_correct), tint(p.findViewById(BUTTONS[q.getCorrectAnswer() - 1])));
        assertFalse(p.findViewById(BUTTONS[q.getCorrectAnswer() - 1]).isEnabled());
        assertEquals("1 / 10", text(learning, R.id.n_question));
        Question q1 = test(learning).getQuestions().get(1);
        page(learning, 1).findViewById(BUTTONS[q1.getCorrectAnswer() - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 / 10", text(learning, R.id.n_question));
    }

    @org.junit.Test
    public void eachQuestionGetsTheLayoutOfItsImages() {
        CollapsingTopicsActivity topics = boughtTopics("j10-images", GENERAL, 8);
        tap(topics.findViewById(R.id.list), 7);
        choose(topics, 0);
        choose(topics, 0);
        choose(topics, 0);
        acceptShortTest(topics);
        TestActivity a = Robolectric.buildActivity(TestActivity.class, waitOpened(topics)).setup().get();
        // Per question: image on the question, images on the answers, answers shown.
        java.util.Map<String, String> expected = java.util.Map.of(
                "106001", "--2", "106002", "--3", "106003", "--4", "106004", "q-3",
                "106005", "-a4", "106006", "-a2", "106007", "qa3", "106008", "qa4");
        for (int i = 0; i < 8; i++) {
            View p = page(a, i);
            int shown = 0;
            for (int b : BUTTONS) {
                shown += p.findViewById(b).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            String got = (p.findViewById(R.id.question_i) != null ? "q" : "-") + (p.findViewById(R.id.ti1) != null ? "a" : "-") + shown;
            assertEquals(test(a).getQuestions().get(i).id, expected.get(test(a).getQuestions().get(i).id), got);
        }
    }

    static void acceptShortTest(CollapsingTopicsActivity topics) {
        press(childDialog(topics.getSupportFragmentManager().findFragmentById(R.id.content_frame), 601), DialogInterface.BUTTON_POSITIVE);
    }

    @org.junit.Test
    public void mapInfoBackFinishAndTimeOut() {
        CollapsingTopicsActivity topics = boughtTopics("j10-finish", GENERAL, 8);
        TestActivity a = take(topics, 3);
        action(a, R.id.action_search);
        assertEquals(25, choose(a, 7));
        assertEquals(7, ((ViewPager2) a.findViewById(R.id.container)).getCurrentItem());
        assertEquals("8 / 25", text(a, R.id.n_question));

        View question = page(a, 7).findViewById(R.id.question);
        for (int i = 0; i < 10; i++) {
            question.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("700"));
        question.performClick();
        press(dialog(a, 700), DialogInterface.BUTTON_POSITIVE);

        a.onBackPressed();
        press(dialog(a, 20), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        action(a, R.id.action_finish);
        press(dialog(a, 20), DialogInterface.BUTTON_POSITIVE);
        press(dialog(a, 22), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Test done = (Test) shadowOf(a).getResultIntent().getSerializableExtra("test");
        assertEquals(25, done.getQuestions().size());
        assertTrue(Integer.parseInt(done.used_time) < 300);

        TestActivity late = Robolectric.buildActivity(TestActivity.class, a.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        press(dialog(late, 21), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(late).getResultCode());
        assertEquals("300", ((Test) shadowOf(late).getResultIntent().getSerializableExtra("test")).used_time);
    }
}
