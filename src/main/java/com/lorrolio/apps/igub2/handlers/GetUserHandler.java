/*
 * Reads a user-profile XML reply as a SAX handler, keeping each known element's trimmed text as a
 * String for the caller to fetch through the getters after parsing. characters() appends into one
 * shared buffer, and endElement() copies that buffer into the field matched by tag name,
 * case-insensitively, then clears it. Each leaf value is therefore the text that came after the
 * previous end tag. Element nesting is ignored because startElement does nothing, so a tag name
 * counts wherever it appears and a repeated tag keeps its last value. Tags not listed leave no
 * trace.
 */
package com.lorrolio.apps.igub2.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetUserHandler extends DefaultHandler{

    private static final String TAG = "GetUserHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;
    private String timeout;

    private String points;
    private String number_of_tests;
    private String average_score;
    private String plus;
    private String stealth;
    private String mailing_accept;
    private String all;
    private String message;
    private String alias;
    private String face_mask;
    private String avatar;

    public String getMessage() {
        return message;
    }
    public String getTimeout() {
        return timeout;
    }
    public boolean getError() {
        return error;
    }
    public String getNumber_of_tests() {return number_of_tests;}
    public String getPoints() {
        return points;
    }
    public String getAverage_score() {
        return average_score;
    }
    public String getPlus() {
        return plus;
    }
    public String getStealth() {
        return stealth;
    }
    public String getAll() {
        return all;
    }
    public String getMailing_accept() {
        return mailing_accept;
    }
    public String getAlias() { return alias; }
    public String getFace_mask() {
        return face_mask;
    }
    public String getAvatar() {
        return avatar;
    }

    /**
     * Resets only the buffer and the error flag; profile fields from an earlier parse with the
     * same handler stay until the new document overwrites them.
     */
    public void startDocument() throws SAXException {
        this.content = new StringBuilder();
        error = false;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    /**
     * Names are matched on localName, which SAX reports empty when namespace processing is off, so
     * in that mode no branch matches.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The status comes from result_id here; a value of "0" sets error, and anything else,
        // including empty text, clears it.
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
        } else if (localName.equalsIgnoreCase("number_of_tests")) {
            number_of_tests = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("points")) {
            points = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("average_score")) {
            average_score = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("premium")) {
            plus = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("stealth")) {
            stealth = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("mailing_accept")) {
            mailing_accept = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("alias")) {
            alias = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("face_mask")) {
            face_mask = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("avatar")) {
            avatar = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("all")) {
            all = this.content.toString().trim();
        }

        // Clearing here keeps the text of one element from leaking into the next element's value.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {}
}
