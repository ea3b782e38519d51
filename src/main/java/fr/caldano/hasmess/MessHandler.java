/*
 * Extracts the text of the TITLE, CONTENT, LINK, Onclickkill and Onclickredirect elements of a
 * parsed XML message into string fields, which callers read through the getters. startElement
 * raises a flag for the element just opened, characters stores text into the field whose flag is
 * up, and endElement lowers that flag again. The three callbacks must therefore arrive in document
 * order from whatever drives AbstractHandler. Element names are matched exactly and
 * case-sensitively, and any other element leaves every flag unchanged.
 */
package fr.caldano.hasmess;

import android.util.Log;

import fr.caldano.AbstractHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parsing du message XML de l'Apps Panel
 */

public class MessHandler extends AbstractHandler {

    /**
     * One flag per recognised element, true only between its start and end tags.
     */
    private boolean in_root = false;
    private boolean in_title = false;
    private boolean in_content = false;
    private boolean in_link = false;
    private boolean in_kill =false;
    private boolean in_redirection = false;


    /**
     * These stay null until matching text arrives or a setter is called.
     */
    private String title;
    private String content;
    private String link;
    private String kill;
    private String redirection;

    @Override
    public void characters(String ch) throws SAXException {
        // Each call overwrites the field rather than appending, so if an element's text arrives in
        // several chunks only the last chunk is kept. If flags overlap through nesting, the
        // else-if order gives TITLE priority, then CONTENT, LINK, Onclickkill and Onclickredirect.
        if (this.in_title)
            this.title = ch;
        else if (this.in_content)
            this.content = ch;
        else if (this.in_link)
            this.link = ch;
        else if (this.in_kill)
            this.kill = ch;
        else if (this.in_redirection)
            this.redirection = ch;
    }

    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {this.title = title;}

    public String getContent() {
        return this.content;
    }
    public void setContent(String content){this.content=content;}

    public String getLink() {
        return this.link;
    }
    public void setLink(String link){this.link=link;}

    public String getKill() {return this.kill;}
    public void setKill(String kill){this.kill=kill;}

    public String getRedirection() {return this.redirection;}
    public void setRedirection(String redirection){this.redirection=redirection;}

    @Override
    public void startElement(String uri, String localName, Attributes attributes) throws SAXException {
        if (localName.equals("root")) {
            Log.i("[SDK APPS-PANEL] HASMESS","hola");
            this.in_root = true;

        } else if (localName.equals("TITLE"))

            this.in_title = true;

        else if (localName.equals("CONTENT"))
            this.in_content = true;

        else if (localName.equals("LINK"))
            this.in_link = true;

        else if (localName.equals("Onclickkill"))
            this.in_kill = true;

        else if (localName.equals("Onclickredirect"))
            this.in_redirection = true;

    }

    @Override
    public void endElement(String uri, String localName) throws SAXException {
        if (localName.equals("root"))
            this.in_root = false;

        else if (localName.equals("TITLE"))
            this.in_title = false;

        else if (localName.equals("CONTENT"))
            this.in_content = false;

        else if (localName.equals("LINK"))
            this.in_link = false;

        else if (localName.equals("Onclickkill"))
            this.in_kill = false;

        else if (localName.equals("Onclickredirect"))
            this.in_redirection = false;

    }


}
