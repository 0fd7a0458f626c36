package com.lorrolio.apps.igub2.objects;

import java.util.UUID;

import io.paperdb.Paper;

/**
 * A finished test waiting to be submitted. Creating one stores it in the Paper book
 * "pending_setTest" under its own key; destroy() removes it and incrementIntents() counts a
 * failed submission and stores it again.
 */
public class PENDING_SETTEST {

    private static final String BOOK = "pending_setTest";

    private String key;
    private Test test;
    private int intents = 0;

    private PENDING_SETTEST() {
    }

    public PENDING_SETTEST(Test test) {
        this.key = UUID.randomUUID().toString();
        this.test = test;
        Paper.book(BOOK).write(key, this);
    }

    public Test getTest() {
        return test;
    }

    public void destroy() {
        Paper.book(BOOK).delete(key);
    }

    public void incrementIntents() {
        intents++;
        Paper.book(BOOK).write(key, this);
    }
}
