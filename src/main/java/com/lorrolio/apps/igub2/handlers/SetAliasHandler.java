package com.lorrolio.apps.igub2.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for user_setAlias (and, through its subclasses, the other user_set* calls): reads
 * the result_id flag ("0" = error), result_text, timeout and whether the server applied the change
 * (updated "1"; any other text or no updated element gives false). Tags are matched on localName,
 * ignoring case.
 */
public class SetAliasHandler extends DefaultHandler {

    private static final String TAG = "SetAliasHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;
    private String message;
    private String timeout;

    private boolean updated;

    public String getMessage() {
        return message;
    }

    public String getTimeout() {
        return timeout;
    }

    public boolean getError() {
        return error;
    }

    public boolean getData() {
        return updated;
    }

    public void startDocument() throws SAXException {
        this.content = new StringBuilder();
        error = false;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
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
        } else if (localName.equalsIgnoreCase("updated")) {
            updated = "1".equals(this.content.toString().trim());
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {}
}
