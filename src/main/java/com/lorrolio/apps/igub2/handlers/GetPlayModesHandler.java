/*
 * Builds a list of PlayMode objects from a play-mode reply while the parser streams it, for the
 * caller to read through getData after parsing. A playmode start tag opens an object, its id,
 * title, description and icon elements fill it as they end, and its end tag appends it; the status
 * fields are read from their own elements.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.PlayMode;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for playmode_getPlayModes: reads the result flag ("0" = error), result_text and
 * timeout, and one PlayMode per playmode element. The list is made for every document, so a reply
 * without playmode elements gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetPlayModesHandler extends DefaultHandler {

    private static final String TAG = "GetPlayModesHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<PlayMode> playModes;
    private PlayMode playMode;
    private String message;
    private String timeout;

    public ArrayList<PlayMode> getData() {
        return playModes;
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
        playModes = new ArrayList<PlayMode>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("playmode")) {
            // A fresh PlayMode per start tag keeps every list entry a distinct object.
            playMode = new PlayMode();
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
            // These fields are matched by name only, so one ending before the first playmode start
            // tag finds playMode null and throws NullPointerException; all four, icon included,
            // are kept as trimmed strings.
            playMode.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            playMode.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("description")) {
            playMode.description = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("icon")) {
            playMode.icon = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("playmode")) {
            playModes.add(playMode);
        }
        // Text between tags, such as indentation, also lands in content after this reset, so every
        // read above trims it.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
