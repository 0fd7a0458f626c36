/*
 * Collects a reply's status fields and background texts while the parser streams it, for the
 * caller to read through the getters once parsing ends. Text gathers in content and is acted on
 * only at end tags, where the local name picks the field, and content is then cleared for the next
 * element.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.InfoApp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for app_getApp: reads the result flag ("0" = error), result_text and timeout, and
 * adds the text of every bg element to the InfoApp's background list. Tags are matched on
 * localName, ignoring case.
 */
public class GetAppHandler extends DefaultHandler {

    private static final String TAG = "GetAppHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;
    private String message;
    private String timeout;

    private InfoApp infoApp;

    public InfoApp getData() {
        return infoApp;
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
        // A fresh InfoApp per document keeps bg texts from an earlier parse on the same handler
        // out of this one; message and timeout are not reset and keep earlier values until the new
        // reply sets them.
        this.content = new StringBuilder();
        error = false;
        infoApp = new InfoApp();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("result")) {
            // Only a trimmed value of exactly 0 sets error; any other text, an empty one included,
            // leaves it false.
            if ("0".equals(this.content.toString().trim())) {
                error = true;
            } else {
                error = false;
            }
        } else if (localName.equalsIgnoreCase("result_text")) {
            message = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("timeout")) {
            timeout = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("bg")) {
            infoApp.getBgs().add(this.content.toString().trim());
        }
        // Text between tags, such as indentation before a start tag, also lands in content after
        // this reset, which is why every read above trims it.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {}
}
