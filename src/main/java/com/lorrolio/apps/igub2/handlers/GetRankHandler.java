/*
 * Builds a ranking list of Classification objects from a reply while the parser streams it, for
 * the caller to read through getData after parsing. A classification start tag opens an object,
 * its eight child elements fill it as they end, and its end tag appends it. Text gathers in
 * content between end tags and is read trimmed, and the status fields are read from their own
 * elements.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Classification;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for classification_getClassificationsByModuleInterval: reads the result flag ("0" =
 * error), result_text and timeout, and one Classification per classification element. The list is
 * made for every document, so a reply without classification elements gives an empty list. Tags are
 * matched on localName, ignoring case.
 */
public class GetRankHandler extends DefaultHandler {

    private static final String TAG = "GetRankHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Classification> classifications;
    private Classification classification;
    private String message;
    private String timeout;

    public ArrayList<Classification> getData() {
        return classifications;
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
        classifications = new ArrayList<Classification>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("classification")) {
            // A fresh Classification per start tag keeps every list entry a distinct object.
            classification = new Classification();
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
        } else if (localName.equalsIgnoreCase("me")) {
            // All eight ranking fields, me and stealth included, are stored as trimmed strings
            // with no number parsing, so an average_score of 12.5 is kept as written; one ending
            // before the first classification start tag finds classification null and throws
            // NullPointerException.
            classification.me = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("avatar")) {
            classification.avatar = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("stealth")) {
            classification.stealth = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("alias")) {
            classification.alias = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("points")) {
            classification.points = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("position")) {
            classification.position = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("number_of_tests")) {
            classification.number_of_tests = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("average_score")) {
            classification.average_score = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("classification")) {
            // The object is appended only at its end tag, so a classification still open when the
            // document ends is not in the list.
            classifications.add(classification);
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
