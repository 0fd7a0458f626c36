/*
 * Parses an XML reply into a list of Media items plus a result flag, message and timeout, as a SAX
 * handler. Text from characters() collects in one shared buffer. endElement() reads that buffer,
 * trims it, stores it in the field picked by tag name, and then empties it. A medias start tag
 * creates the list and each media start tag creates the current item, which its end tag appends,
 * so item fields are filled only between those tags. Callers read the results through the getters
 * once the parse ends.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Media;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetTopicsPlayPreHandler extends DefaultHandler {

    private static final String TAG = "G.T.Play.";

    StringBuffer buffer = null;
    Boolean buffering = false;

    /**
     * Holds the text seen since the last end tag; trimming strips the whitespace and line breaks
     * left between tags.
     */
    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Media> medias;
    private Media media;
    private String message;
    private String timeout;

    public ArrayList<Media> getData() {
        return medias;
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

    /**
     * Only the buffer and the error flag are reset, so a handler reused for a second parse keeps
     * the previous list, message and timeout unless the new document sets them again.
     */
    public void startDocument() throws SAXException {
        this.content = new StringBuilder();
        error = false;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("medias")) {
            medias = new ArrayList<Media>();
        } else if (localName.equalsIgnoreCase("media")) {
            media = new Media();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("result")) {
            // A result of "0" marks an error; any other text, including an empty one, clears the
            // flag.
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
            // parseInt throws NumberFormatException on empty or non-numeric text, and that
            // exception ends the whole parse.
            media.id = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("title")) {
            media.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("theme")) {
            media.theme = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("description")) {
            media.description = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("type")) {
            media.type = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("state")) {
            media.state = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("duration")) {
            media.duration = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("media")) {
            medias.add(media);
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
