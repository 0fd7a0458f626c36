/*
 * Builds a list of Payment objects from a payments reply while the parser streams it, for the
 * caller to read through getData once parsing ends. A payment start tag opens an object, its id,
 * title, price and created_at elements fill it as they end, and the payment end tag appends it;
 * text gathers in content and is cleared after every end tag.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Payment;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for user_getPayments: reads the result_id flag ("0" = error), result_text and
 * timeout, and one Payment per payment element. The list is made for every document, so a reply
 * without payment elements gives an empty list. Tags are matched on localName, ignoring case.
 */
public class GetPaymentsHandler extends DefaultHandler {

    private static final String TAG = "GetPaymentsHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Payment> payments;
    private Payment payment;
    private String message;
    private String timeout;

    public ArrayList<Payment> getData() {
        return payments;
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
        payments = new ArrayList<Payment>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("payment")) {
            payment = new Payment();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The flag here is read from result_id, not result as in most handlers above; a result
        // element in this reply matches nothing and leaves error false. Only a trimmed value of
        // exactly 0 sets error.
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
        } else if (localName.equalsIgnoreCase("id")) {
            // Payment fields, price included, are stored as trimmed strings; one ending before the
            // first payment start tag finds payment null and throws NullPointerException.
            payment.id = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            payment.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("price")) {
            payment.price = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("created_at")) {
            payment.created_at = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("payment")) {
            payments.add(payment);
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException { }

}
