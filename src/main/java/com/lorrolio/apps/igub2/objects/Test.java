package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A test: the questions to play (from generateTest) or a stored test with its results (from
 * getTest / getTests). The caller fills module, topic and the ids and times before playing.
 */
public class Test implements Serializable {

    public String id;
    public Module module;
    public Topic topic;
    public String module_id;
    public String topic_id;
    public String topic_text;
    public String playmode_id;
    public String number_of_questions;
    public String total_time;
    public String used_time;
    public String purged;
    public boolean nou;
    public String grade;
    public String blanks;
    public String corrects;
    public String wrongs;
    public String points;
    public String created_at;

    private ArrayList<Question> questions = new ArrayList<>();
    private int position = 0;
    private long millisUntilFinished;

    public Test() {
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getMillisUntilFinished() {
        return millisUntilFinished;
    }

    public void setMillisUntilFinished(long millisUntilFinished) {
        this.millisUntilFinished = millisUntilFinished;
    }

    /**
     * Marks each question's result ("blank" when nothing is selected, "correct" when the selected
     * answer's myId equals the correct answer, otherwise "wrong") and returns the answers in the
     * form sent as the questions field of setTest: one "questionId:answerMyId" pair per question,
     * in test order, joined by ';', with 0 for a blank. Example: "101:2;102:0;103:4".
     */
    public String checkAnswers() {
        StringBuilder answers = new StringBuilder();
        for (Question question : questions) {
            int myId = 0;
            if (question.getSelected() == 0) {
                question.result = "blank";
            } else {
                myId = question.getAnswer(question.getSelected() - 1).getMyId();
                question.result = (myId == question.getCorrectAnswer()) ? "correct" : "wrong";
            }
            if (answers.length() > 0) {
                answers.append(';');
            }
            answers.append(question.id).append(':').append(myId);
        }
        return answers.toString();
    }

    @Override
    public String toString() {
        return "Test{" +
                "id='" + id + '\'' +
                ", module_id='" + module_id + '\'' +
                ", topic_id='" + topic_id + '\'' +
                ", playmode_id='" + playmode_id + '\'' +
                ", number_of_questions='" + number_of_questions + '\'' +
                ", total_time='" + total_time + '\'' +
                ", used_time='" + used_time + '\'' +
                ", questions=" + questions.size() +
                '}';
    }
}
