/*
 * Holds a question's text, up to five image fields, its answers in the order they were added, and
 * the 1-based numbers of the correct and the selected answer. Test.checkAnswers reads the selected
 * Answer through getAnswer(selected - 1) and compares its myId with getCorrectAnswer to set
 * result.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A test question. correct_answer and selected are 1-based answer numbers (1-4 = A-D); selected
 * 0 means not answered. result is "correct", "wrong" or "blank" once the test is checked.
 */
public class Question implements Serializable {

    public String id;
    public String title;
    public String result;
    public int n;
    public String created_at;
    public String updated_at;

    private String type;
    private String image0;
    private String image1;
    private String image2;
    private String image3;
    private String image4;
    /**
     * Indexed from 0, while selected counts from 1: selected 3 reads answers.get(2).
     */
    private ArrayList<Answer> answers = new ArrayList<>();
    private int correct_answer;
    /**
     * 0 until an answer is picked, which checkAnswers reports as blank.
     */
    private int selected = 0;

    public Question() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage0() {
        return image0;
    }

    public void setImage0(String image0) {
        this.image0 = image0;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public String getImage2() {
        return image2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public String getImage3() {
        return image3;
    }

    public void setImage3(String image3) {
        this.image3 = image3;
    }

    public String getImage4() {
        return image4;
    }

    public void setImage4(String image4) {
        this.image4 = image4;
    }

    /**
     * ArrayList.get, so an index outside 0..getAnswersSize()-1 throws IndexOutOfBoundsException.
     */
    public Answer getAnswer(int index) {
        return answers.get(index);
    }

    public int getAnswersSize() {
        return answers.size();
    }

    public void addAnswer(Answer answer) {
        answers.add(answer);
    }

    public int getCorrectAnswer() {
        return correct_answer;
    }

    public void setCorrectAnswer(int correct_answer) {
        this.correct_answer = correct_answer;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Callers keep this between 0 and getAnswersSize(), since checkAnswers looks up answer
     * selected - 1.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }
}
