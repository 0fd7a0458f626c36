/*
 * Builds a list of New items from a news reply while the parser streams it, for the caller to take
 * through getData after parsing. Each new start tag opens an item, the id, title, link and
 * created_at elements fill it as they end, and the new end tag appends it; the status fields come
 * from their own elements.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.New;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for news_getNews: reads the result flag ("0" = error), result_text and timeout, and
 * one New per new element. The list is made for every document, so a reply without new elements
 * gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetNewsHandler extends DefaultHandler {

    private static final String TAG = "GetNewsHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<New> news;
    private New item;
    private String message;
    private String timeout;

    public ArrayList<New> getData() {
        return news;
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
        news = new ArrayList<New>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("new")) {
            // A fresh New per start tag keeps every list entry a distinct object.
            item = new New();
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
            // Item fields are matched by name only, so one ending before the first new start tag
            // finds item null and throws NullPointerException. All four are kept as trimmed text
            // with no parsing.
            item.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            item.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("link")) {
            item.link = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("created_at")) {
            item.created_at = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("new")) {
            news.add(item);
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
