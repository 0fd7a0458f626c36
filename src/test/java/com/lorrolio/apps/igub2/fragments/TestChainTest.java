/*
 * Walks a topic through its option dialogs to a generated test, using the JobSteps helpers: tap
 * opens a topic, choose answers an option dialog by position, pick runs a whole chain of answers,
 * and startedTest yields the Test handed to the test screen. assertTest then checks the test's
 * topic, mode, question count and time, each both as stored text and as the value derived from it.
 */
package com.lorrolio.apps.igub2.fragments;

import static com.lorrolio.apps.igub2.JobSteps.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import com.lorrolio.apps.igub2.activities.CollapsingTopicsActivity;
import com.lorrolio.apps.igub2.objects.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From a topic to a generated test, through the option screens as FRAG_LIST chains them. */
@RunWith(RobolectricTestRunner.class)
public class TestChainTest {

    /** Topics of module 1, in the list's order. */
    static final int TOPIC_1 = 0, EXAM = 1, SIM_LONG = 2, SIM_QUICK = 3, NO_QUESTIONS = 5, FIVE_QUESTIONS = 6;

    static void assertTest(Test t, String topic, String mode, int questions, String seconds) {
        // number_of_questions has to agree with the list's size, and the countdown with
        // total_time: "600" gives 600,000 ms.
        assertEquals(topic, t.topic_id);
        assertEquals(mode, t.playmode_id);
        assertEquals(questions, t.getQuestions().size());
        assertEquals(String.valueOf(questions), t.number_of_questions);
        assertEquals(seconds, t.total_time);
        assertEquals(Long.parseLong(seconds) * 1000, t.getMillisUntilFinished());
    }

    @org.junit.Test
    public void topicAsksModeQuestionsAndTimeThenStartsTheTest() {
        CollapsingTopicsActivity topics = boughtTopics("j9-chain", GENERAL, 8);
        tap(topics, TOPIC_1);
        assertEquals(7, choose(topics, 1));
        assertEquals(4, choose(topics, 1));
        assertEquals(5, choose(topics, 1));
        Test t = startedTest(topics);
        // Topic 101 in mode 2 with 25 questions and 600 s, from the three choices above.
        assertTest(t, "101", "2", 25, "600");
        assertEquals("1", t.module_id);

        // Mode 9 (the last) skips the time.
        pick(topics, TOPIC_1, 6, 0);
        // No time dialog is asked, and total_time is 599940 s, so 599,940,000 ms remain.
        assertTest(startedTest(topics), "101", "9", 10, "599940");
    }

    @org.junit.Test
    public void simulationsExamsAndPairedModulesHaveFixedSizes() {
        CollapsingTopicsActivity topics = boughtTopics("j9-fixed", GENERAL, 8);
        tap(topics, SIM_LONG);
        // Simulations start straight from the tap with a fixed size and time.
        assertTest(startedTest(topics), "330", "5", 50, "3600");
        tap(topics, SIM_QUICK);
        assertTest(startedTest(topics), "391", "5", 25, "300");
        tap(topics, EXAM);
        // The exam asks one choice, then starts with 40 questions and 3600 s.
        assertEquals(2, choose(topics, 0));
        assertTest(startedTest(topics), "102", "1", 40, "3600");

        // Module 13 asks five modes, then questions and time in one.
        topics = boughtTopics("j9-fixed", OFFER, 2);
        // Module 13's first topic.
        tap(topics, 0);
        assertEquals(5, choose(topics, 0));
        assertEquals(3, choose(topics, 1));
        assertTest(startedTest(topics), "131", "1", 25, "300");
    }

    @org.junit.Test
    public void topicsWithFewQuestionsWarnBeforeStarting() {
        CollapsingTopicsActivity topics = boughtTopics("j9-short", GENERAL, 8);
        // A topic with no questions raises dialog 600, and accepting it starts nothing.
        pick(topics, NO_QUESTIONS, 0, 0, 0);
        press(childDialog(list(topics), 600), DialogInterface.BUTTON_POSITIVE);
        assertNull(opened(topics));

        pick(topics, FIVE_QUESTIONS, 0, 0, 0);
        // Dialog 601 warns of few questions; declining starts nothing, while accepting starts a
        // test with the topic's five questions.
        press(childDialog(list(topics), 601), DialogInterface.BUTTON_NEGATIVE);
        assertNull(opened(topics));
        pick(topics, FIVE_QUESTIONS, 0, 0, 0);
        press(childDialog(list(topics), 601), DialogInterface.BUTTON_POSITIVE);
        assertTest(startedTest(topics), "105", "1", 5, "300");
    }
}
