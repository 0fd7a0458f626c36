package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static com.lorrolio.apps.igub2.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.objects.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From a topic to a generated test, through the option screens FRAG_LIST chains. */
@RunWith(RobolectricTestRunner.class)
public class TestChainTest {

    // Topics of module 1, in the list's order.
    static final int TOPIC_1 = 0, EXAM = 1, SIM_LONG = 2, SIM_QUICK = 3, EMPTY = 5, SHORT = 6;

    static void assertTest(Test t, String topic, String mode, int questions, String seconds) {
        assertEquals(topic, t.topic_id);
        assertEquals(mode, t.playmode_id);
        assertEquals(questions, t.getQuestions().size());
        assertEquals(String.valueOf(questions), t.number_of_questions);
        assertEquals(seconds, t.total_time);
        assertEquals(Long.parseLong(seconds) * 1000, t.getMillisUntilFinished());
    }

    @org.junit.Test
    public void topicAsksModeQuestionsAndTimeThenStartsTheTest() {
        CollapsingTopicsActivity activity = boughtTopics("j9-chain", GENERAL, 8);
        RecyclerView list = activity.findViewById(R.id.list);
        tap(list, TOPIC_1);
        assertEquals(7, choose(activity, 1));
        assertEquals(4, choose(activity, 1));
        assertEquals(5, choose(activity, 1));
        Test t = startedTest(activity);
        assertTest(t, "101", "2", 25, "600");
        assertEquals("1", t.module_id);

        // Mode 9 (the last) skips the time.
        tap(list, TOPIC_1);
        choose(activity, 6);
        choose(activity, 0);
        assertTest(startedTest(activity), "101", "9", 10, "599940");
    }

    @org.junit.Test
    public void simulationsAndExamsHaveFixedSizes() {
        CollapsingTopicsActivity activity = boughtTopics("j9-fixed", GENERAL, 8);
        RecyclerView list = activity.findViewById(R.id.list);
        tap(list, SIM_LONG);
        assertTest(startedTest(activity), "330", "5", 50, "3600");
        tap(list, SIM_QUICK);
        assertTest(startedTest(activity), "391", "5", 25, "300");
        tap(list, EXAM);
        assertEquals(2, choose(activity, 0));
        assertTest(startedTest(activity), "102", "1", 40, "3600");
    }

    @org.junit.Test
    public void questionsAndTimeComeInPairsForTheirModules() {
        CollapsingTopicsActivity activity = boughtTopics("j9-pairs", OFFER, 2);
        tap(activity.findViewById(R.id.list), 0);
        assertEquals(5, choose(activity, 0));
        assertEquals(3, choose(activity, 1));
        assertTest(startedTest(activity), "131", "1", 25, "300");
    }

    @org.junit.Test
    public void shortTopicsWarnBeforeStarting() {
        CollapsingTopicsActivity activity = boughtTopics("j9-short", GENERAL, 8);
        RecyclerView list = activity.findViewById(R.id.list);
        FRAG_LIST fragment = (FRAG_LIST) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        tap(list, EMPTY);
        choose(activity, 0);
        choose(activity, 0);
        choose(activity, 0);
        press(childDialog(fragment, 600), DialogInterface.BUTTON_POSITIVE);
        assertNull(opened(activity));

        tap(list, SHORT);
        choose(activity, 0);
        choose(activity, 0);
        choose(activity, 0);
        press(childDialog(fragment, 601), DialogInterface.BUTTON_NEGATIVE);
        assertNull(opened(activity));
        tap(list, SHORT);
        choose(activity, 0);
        choose(activity, 0);
        choose(activity, 0);
        press(childDialog(fragment, 601), DialogInterface.BUTTON_POSITIVE);
        assertTest(startedTest(activity), "105", "1", 5, "300");
    }
}
