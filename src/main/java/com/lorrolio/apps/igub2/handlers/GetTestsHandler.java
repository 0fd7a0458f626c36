/*
 * Collects a list of tests from a SAX stream. startDocument resets the error flag, the text buffer
 * and the list, and startElement opens a new Test at each test tag. characters fills one shared
 * buffer, and endElement sends the buffered text of known tags either to the reply-level fields or
 * to the open Test, then empties the buffer. A Test joins the list only when its closing tag
 * arrives, so callers read getData, getError, getMessage and getTimeout after the parser returns.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Test;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for test_getTests: reads the result_id flag ("0" = error), result_text and timeout,
 * and one Test per test element. The list is made for every document, so a reply without test
 * elements gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetTestsHandler extends DefaultHandler {

    private static final String TAG = "GetTestsHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    /**
     * Null until startDocument runs, so getData before any parse returns null.
     */
    private ArrayList<Test> tests;
    /**
     * The Test being filled; field tags write into whichever Test the latest test start tag made.
     */
    private Test test;
    private String message;
    private String timeout;

    public ArrayList<Test> getData() {
        return tests;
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
        tests = new ArrayList<Test>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("test")) {
            test = new Test();
        }
    }

    /**
     * Text is taken at the end tag because SAX may split one element's text over several
     * characters calls; trim drops the whitespace gathered since the previous end tag, e.g. "\n
     * 12 " becomes "12".
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("result_id")) {
            // Only the exact trimmed text "0" marks an error: " 0" gives true, while "00" or an
            // empty value gives false.
            if ("0".equals(this.content.toString().trim())) {
                error = true;
            } else {
                error = false;
            }
        } else if (localName.equalsIgnoreCase("result_text")) {
            message = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("timeout")) {
            timeout = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("id")) {
            test.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("module_id")) {
            test.module_id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("topic_id")) {
            test.topic_id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("topic_text")) {
            test.topic_text = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("playmode_id")) {
            test.playmode_id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("number_of_questions")) {
            test.number_of_questions = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("total_time")) {
            test.total_time = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("used_time")) {
            test.used_time = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("purged")) {
            test.purged = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("grade")) {
            test.grade = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("blanks")) {
            test.blanks = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("corrects")) {
            test.corrects = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("wrongs")) {
            test.wrongs = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("points")) {
            test.points = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("created_at")) {
            test.created_at = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("test")) {
            tests.add(test);
        }
        // Clearing after every end tag, matched or not, keeps one element's text from running into
        // the next field.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
