/*
 * Reads a grading reply from a SAX stream. startDocument resets the buffer and the error flag, the
 * results start tag creates the Results object, and characters gathers text. Each matched end tag
 * stores the trimmed text in the reply fields or in that Results before the buffer is cleared.
 * grade, blanks, corrects, wrongs and points are written into the object made by the results tag,
 * so they are kept only once a results tag has started.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Results;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for test_setTest3: reads the result_id flag ("0" = error), result_text and timeout,
 * and the server's grading from a results element. Without a results element getData() is null.
 * Tags are matched on localName, ignoring case.
 */
public class SetTestHandler extends DefaultHandler {

    private static final String TAG = "SetTestHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;
    private String message;
    private String timeout;

    /**
     * Created at the results start tag and not cleared by startDocument.
     */
    private Results results;

    public Results getData() {
        return results;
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
        // Case-insensitive, so RESULTS or Results also start the object.
        if (localName.equalsIgnoreCase("results")) {
            results = new Results();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("result_id")) {
            // Exactly "0" after trimming means error; any other text, including an empty one,
            // means success.
            if ("0".equals(this.content.toString().trim())) {
                error = true;
            } else {
                error = false;
            }
        } else if (localName.equalsIgnoreCase("result_text")) {
            message = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("timeout")) {
            timeout = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("grade")) {
            results.grade = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("blanks")) {
            results.blanks = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("corrects")) {
            results.corrects = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("wrongs")) {
            results.wrongs = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("points")) {
            results.points = this.content.toString().trim();
        }
        // Cleared after each end tag so whitespace or text of the previous element does not join
        // the next value.
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {}
}
