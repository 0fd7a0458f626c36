package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Answer;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Test;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for test_generateTest: reads the result_id flag ("0" = error), result_text and
 * timeout, and the Test in the test element with its questions and their answers. Without a test
 * element getData() is null. Tags are matched on localName, ignoring case.
 */
public class GenerateTestHandler extends DefaultHandler {

    private static final String TAG = "GenerateTestHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;
    private String message;
    private String timeout;

    private Test test;
    private Question question;
    private Answer answer;

    public Test getData() {
        return test;
    }

    public String getMessage() {
        return message;
    }

    public String getTimeout() {
        return timeout;
    }

    public boolean getError() {
        return error;
    }

    public void startDocument() throws SAXException {
        this.content = new StringBuilder();
        error = false;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("test")) {
            test = new Test();
        } else if (localName.equalsIgnoreCase("question")) {
            question = new Question();
        } else if (localName.equalsIgnoreCase("answer")) {
            // Answers are numbered by their position in the question, from 1, the same numbering
            // as correct_answer.
            answer = new Answer();
            answer.setMyId(question.getAnswersSize() + 1);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // question and answer are set only between their start and end tags, so id and title go
        // to the innermost open element.
        if (localName.equalsIgnoreCase("result_id")) {
            if ("0".equals(this.content.toString().trim())) {
                error = true;
            } else {
                error = false;
            }
        } else if (localName.equalsIgnoreCase("result_text")) {
            message = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("timeout")) {
            timeout = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("answer")) {
            question.addAnswer(answer);
            answer = null;
        } else if (localName.equalsIgnoreCase("question")) {
            test.getQuestions().add(question);
            question = null;
        } else if (answer != null && localName.equalsIgnoreCase("title")) {
            answer.setTitle(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("id")) {
            question.id = this.content.toString().trim();
        } else if (question != null && localName.equalsIgnoreCase("title")) {
            question.title = this.content.toString().trim();
        } else if (question != null && localName.equalsIgnoreCase("type")) {
            question.setType(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("image0")) {
            question.setImage0(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("image1")) {
            question.setImage1(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("image2")) {
            question.setImage2(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("image3")) {
            question.setImage3(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("image4")) {
            question.setImage4(this.content.toString().trim());
        } else if (question != null && localName.equalsIgnoreCase("correct_answer")) {
            question.setCorrectAnswer(Integer.parseInt(this.content.toString().trim()));
        } else if (question != null && localName.equalsIgnoreCase("created_at")) {
            question.created_at = this.content.toString().trim();
        } else if (question != null && localName.equalsIgnoreCase("updated_at")) {
            question.updated_at = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("id")) {
            test.id = this.content.toString().trim();
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {}
}
