/*
 * Robolectric tests of TestActivity, the screen where a test is taken, reached through the topic
 * screens and the shared helpers. take starts a test from topic and mode choices, page returns a
 * question's view, and test reads the Test being taken. The tests check how answers are marked in
 * classic and learning modes, the countdown and its ring, and the layout each question gets from
 * its images. They also cover the map, info, back, finish and time-out paths, including the result
 * intent that carries the finished Test.
 */
package com.lorrolio.apps.igub2.activities;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.button.MaterialButton;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

/** Taking a test (TestActivity): pages, answers by play mode, clock, map, info, finish, time-out. */
@RunWith(RobolectricTestRunner.class)
public class TestTakingTest {

    static int seconds(String mmss) {
        // Reads "mm:ss" text as seconds: the first two digits are minutes and substring(3) skips
        // the colon, so "04:59" gives 4 * 60 + 59 = 299.
        return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
    }

    static int tint(View page, int answer) {
        // answer is 1-based, so answer 1 reads ANSWERS[0]; the tint list's default color is the
        // button's fill.
        return ((MaterialButton) page.findViewById(ANSWERS[answer - 1])).getBackgroundTintList().getDefaultColor();
    }

    @org.junit.Test
    public void answersAreMarkedAsThePlayModeSaysAndTheClockRuns() {
        CollapsingTopicsActivity topics = boughtTopics("j10-modes", GENERAL, 8);
        TestActivity classic = take(topics, 0, 0, 0, 0);
        assertEquals("1 / 10", text(classic, R.id.n_question));
        // In classic mode an answer is marked selected and the pager moves on to the next
        // question.
        page(classic, 0).findViewById(R.id.t2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "f0" is the tag ViewPager2's FragmentStateAdapter gives item 0, so this reads the first
        // page's own fragment.
        assertTrue(classic.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.t2).isSelected());
        assertEquals("2 / 10", text(classic, R.id.n_question));
        // The clock and its ring go down a second a tick.
        DonutProgress ring = classic.findViewById(R.id.progressbar);
        float ringBefore = ring.getProgress();
        int secondsBefore = seconds(text(classic, R.id.timer));
        // Advancing the looper clock five seconds runs five ticks, so the timer and the ring each
        // drop by five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(secondsBefore - 5, seconds(text(classic, R.id.timer)));
        assertEquals(ringBefore - 5, ring.getProgress(), 0);

        // Learning mode shows the right answer at once; only a right one moves on.
        TestActivity learning = take(topics, 0, 1, 0, 0);
        Question q = test(learning).getQuestions().get(0);
        // Answer 2 if the right one is 1, else answer 1, so the choice is always wrong.
        int wrong = q.getCorrectAnswer() == 1 ? 2 : 1;
        View p = page(learning, 0);
        p.findViewById(ANSWERS[wrong - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContextCompat.getColor(learning, R.color.answer_incorrect), tint(p, wrong));
        assertEquals(ContextCompat.getColor(learning, R.color.answer_correct), tint(p, q.getCorrectAnswer()));
        // After a wrong answer the right one is shown with its button disabled, and the page stays
        // put.
        assertFalse(p.findViewById(ANSWERS[q.getCorrectAnswer() - 1]).isEnabled());
        assertEquals("1 / 10", text(learning, R.id.n_question));
        page(learning, 1).findViewById(ANSWERS[test(learning).getQuestions().get(1).getCorrectAnswer() - 1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A right answer on the second page moves on to the third.
        assertEquals("3 / 10", text(learning, R.id.n_question));
    }

    @org.junit.Test
    public void eachQuestionGetsTheLayoutOfItsImages() {
        CollapsingTopicsActivity topics = boughtTopics("j10-images", GENERAL, 8);
        pick(topics, 7, 0, 0, 0);
        // Accepting the dialog opened by choosing the eighth topic starts the test; the activity
        // is then built by hand from the intent it opened.
        press(childDialog(list(topics), 601), DialogInterface.BUTTON_POSITIVE);
        TestActivity a = Robolectric.buildActivity(TestActivity.class, waitOpened(topics)).setup().get();
        // By question: an image on the question (q), images on the answers (a), answers shown.
        Map<String, String> expected = Map.of("106001", "--2", "106002", "--3", "106003", "--4", "106004", "q-3",
                "106005", "-a4", "106006", "-a2", "106007", "qa3", "106008", "qa4");
        for (int i = 0; i < 8; i++) {
            View p = page(a, i);
            int shown = 0;
            for (int b : ANSWERS) {
                shown += p.findViewById(b).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            String id = test(a).getQuestions().get(i).id;
            // The question id is the failure message, so a mismatch names its question.
            assertEquals(id, expected.get(id), (p.findViewById(R.id.question_i) != null ? "q" : "-") + (p.findViewById(R.id.ti1) != null ? "a" : "-") + shown);
        }
    }

    @org.junit.Test
    public void mapInfoBackFinishAndTimeOut() {
        CollapsingTopicsActivity topics = boughtTopics("j10-finish", GENERAL, 8);
        TestActivity a = take(topics, 3);
        action(a, R.id.action_search);
        assertEquals(25, choose(a, 7));
        // Choosing map entry 7 makes it the pager's current item, shown as 8 / 25.
        assertEquals(7, ((ViewPager2) a.findViewById(R.id.container)).getCurrentItem());
        assertEquals("8 / 25", text(a, R.id.n_question));

        View question = page(a, 7).findViewById(R.id.question);
        for (int i = 0; i < 10; i++) {
            question.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Ten taps on the question text do not open dialog 700; the eleventh does.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("700"));
        question.performClick();
        press(dialog(a, 700), DialogInterface.BUTTON_POSITIVE);

        a.onBackPressed();
        // Back asks for confirmation, and the negative button keeps the test going.
        press(dialog(a, 20), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        finish(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Test done = (Test) shadowOf(a).getResultIntent().getSerializableExtra("test");
        assertEquals(25, done.getQuestions().size());
        // used_time holds seconds as text and stays below the 300 that the time-out records.
        assertTrue(Integer.parseInt(done.used_time) < 300);

        TestActivity late = Robolectric.buildActivity(TestActivity.class, a.getIntent()).setup().get();
        // Past 300 seconds the time-out dialog appears; accepting it returns the test with
        // used_time capped at "300".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        press(dialog(late, 21), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(late).getResultCode());
        assertEquals("300", ((Test) shadowOf(late).getResultIntent().getSerializableExtra("test")).used_time);

        // A test finished before its screen is recreated stays finished: no new countdown, back leaves.
        ActivityController<TestActivity> again = Robolectric.buildActivity(TestActivity.class, a.getIntent()).setup();
        action(again.get(), R.id.action_finish);
        press(dialog(again.get(), 20), DialogInterface.BUTTON_POSITIVE);
        // A recreated screen whose test is already finished must not restart the countdown, so
        // back closes it at once.
        again.recreate().get().onBackPressed();
        assertTrue(again.get().isFinishing());
    }
}
