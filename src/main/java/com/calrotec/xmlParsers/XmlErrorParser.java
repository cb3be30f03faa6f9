/*
 * SAX handler that prints "Begin document" when parsing starts and reads each element's HANDLER
 * attribute without keeping it; the constructor accepts a file path but neither stores nor parses
 * it.
 */
package com.calrotec.xmlParsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlErrorParser extends DefaultHandler {

    /**
     * Class constructor.
     * @param xmlFilePath: the file to parse
     */
    public XmlErrorParser(String xmlFilePath)
    {
    }
    
    public void startDocument()
    {
        System.out.println("Begin document");
    }
    
    public void startElement(String namespaceURI_, String localName_, String qName_, Attributes attrs_) throws SAXException
    {
        attrs_.getValue("HANDLER");
    }
}
