/*
 * Builds a list of topics from a SAX stream in the same way. startDocument resets the buffer, the
 * error flag and the list, each topic start tag opens a Topic, and characters gathers text. Each
 * matched end tag stores the trimmed text in a reply field or the open Topic before the buffer is
 * cleared. The error flag here comes from a tag named result, not result_id.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Topic;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for topic_getTopics (and, through its subclass, topic_getTopicsPre): reads the result flag ("0" = error), result_text and timeout,
 * and one Topic per topic element. The list is made for every document, so a reply without topic
 * elements gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetTopicsHandler extends DefaultHandler {

    private static final String TAG = "GetTopicsHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Topic> topics;
    private Topic topic;
    private String message;
    private String timeout;

    public ArrayList<Topic> getData() {
        return topics;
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
        topics = new ArrayList<Topic>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("topic")) {
            topic = new Topic();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A trimmed value of exactly "0" sets error; "1", "00" or an empty element leave it false.
        if (localName.equalsIgnoreCase("result")) {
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
            // id, title, exam and simulation go to the Topic opened by the latest topic start tag.
            topic.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            topic.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("exam")) {
            topic.exam = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("simulation")) {
            topic.simulation = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("topic")) {
            // The Topic is listed only at its closing tag, after its child fields are set.
            topics.add(topic);
        }
        // Reset after every end tag so text left over from one element, such as indentation, is
        // not prefixed to the next value.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
