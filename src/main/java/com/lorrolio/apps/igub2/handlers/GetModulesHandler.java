/*
 * Builds the list of Module objects from a modules reply while the parser streams it, then hands
 * that list to the shared User instance when the document ends. A Module is opened at each module
 * start tag, filled field by field as its child elements end, and appended at its own end tag. The
 * status fields stay on the handler for the caller's getters.
 */
package com.lorrolio.apps.igub2.handlers;

import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for module_getModules: reads the result flag ("0" = error), result_text and timeout,
 * and one Module per module element. The caller gets only the flag, so at the end of a reply
 * without error the list (empty when no module element came) becomes User.getInstance().modules.
 * Tags are matched on localName, ignoring case.
 */
public class GetModulesHandler extends DefaultHandler {

    private static final String TAG = "GetModulesHandler";

    StringBuffer buffer = null;
    Boolean buffering = false;

    private StringBuilder content = new StringBuilder();
    private boolean error = false;

    private ArrayList<Module> modules;
    private Module module;
    private String message;
    private String timeout;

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
        // A new list per document means a later parse never adds to the list an earlier parse gave
        // to User.
        modules = new ArrayList<Module>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("module")) {
            // Each module start tag replaces the current Module; the previous one is already in
            // the list once its end tag has come.
            module = new Module();
        }
    }

    /**
     * Matching ignores nesting: a module field ending before the first module start tag finds
     * module null and throws NullPointerException, and one ending between a module's end tag and
     * the next start tag is written into the module already added.
     */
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
            // Numeric fields go through Integer.parseInt on the trimmed text, so an empty or
            // non-numeric value throws NumberFormatException out of endElement; price stays a
            // string.
            module.id = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("beta")) {
            module.beta = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("identifier")) {
            module.identifier = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("title")) {
            module.title = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("content")) {
            // This content element fills the Module's field; the handler's own text buffer is
            // this.content.
            module.content = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("description")) {
            module.description = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("offer")) {
            module.offer = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("price")) {
            module.price = this.content.toString().trim();
        } else if (localName.equalsIgnoreCase("type")) {
            module.type = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("enabled")) {
            module.enabled = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("required_bonus")) {
            module.required_bonus = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("delivered_hours")) {
            module.delivered_hours = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("offer_months")) {
            module.offer_months = Integer.parseInt(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("icon")) {
            module.setIcon(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("image")) {
            module.setImage(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("expired_at")) {
            // The three time fields use Long.parseLong, so values beyond the int range, such as
            // 2147483648, are kept.
            module.setExpired_at(Long.parseLong(this.content.toString().trim()));
        } else if (localName.equalsIgnoreCase("offer_title")) {
            module.setOffer_title(this.content.toString().trim());
        } else if (localName.equalsIgnoreCase("offer_start_at")) {
            module.setOffer_start_at(Long.parseLong(this.content.toString().trim()));
        } else if (localName.equalsIgnoreCase("offer_expire_at")) {
            module.setOffer_expire_at(Long.parseLong(this.content.toString().trim()));
        } else if (localName.equalsIgnoreCase("module")) {
            modules.add(module);
        }
        this.content.setLength(0);
    }


    public void characters(char[] ch, int start, int length) {
        this.content.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
        if (!error) {
            // The list becomes User's only when no result of 0 came; on error User keeps its
            // previous modules. The list is assigned rather than copied, so User and this handler
            // refer to the same list until the next startDocument makes a new one.
            User.getInstance().modules = modules;
        }
    }

}
