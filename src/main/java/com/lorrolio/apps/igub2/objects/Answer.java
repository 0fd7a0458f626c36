package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

/**
 * One answer of a Question. myId is the answer's 1-based position in its question (the handler
 * numbers them in reply order), so it can be compared with Question.getCorrectAnswer().
 */
public class Answer implements Serializable {

    private int myId;
    private String title;

    public Answer() {
    }

    public int getMyId() {
        return myId;
    }

    public void setMyId(int myId) {
        this.myId = myId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
