/*
 * Builds a list of Push objects from a push reply while the parser streams it, for the caller to
 * read through getData after parsing. A push start tag opens an object, its id, title, body and
 * created_at elements fill it as they end, and its end tag appends it; the status fields are read
 * from their own elements.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Push;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for push_getPushs: reads the result flag ("0" = error), result_text and timeout, and
 * one Push per push element. The list is made for every document, so a reply without push elements
 * gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetPushsHandler extends DefaultHandler {

    private static final String TAG = "GetPushsHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Push> pushs;
    private Push push;
    private String message;
    private String timeout;

    public ArrayList<Push> getData() {
        return pushs;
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
        // Only content, error and the list are renewed; message and timeout keep earlier values on
        // a reused handler until the reply sets them.
        pushs = new ArrayList<Push>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("push")) {
            // A fresh Push per start tag keeps every list entry a distinct object.
            push = new Push();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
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
            // These fields are matched by name only, so one ending before the first push start tag
            // finds push null and throws NullPointerException; all four are kept as trimmed
            // strings.
            push.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            push.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("body")) {
            push.body = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("created_at")) {
            push.created_at = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("push")) {
            pushs.add(push);
        }
        // Text between tags also lands in content after this reset, so every read above trims it.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
