/*
 * Stand-in, on the Robolectric host, for Android's native Expat SAX parser behind android.util.Xml.parse,
 * which the host lacks: the JVM's namespace-aware SAX parser feeds the same content handler.
 * Registered for every test and run in src/test/resources/robolectric.properties.
 */
package com.valteno.android.location;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String inXml, ContentHandler inContentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(inContentHandler);
            reader.parse(new InputSource(new StringReader(inXml)));
        } catch (ParserConfigurationException | IOException e) {
            throw new SAXException(e);
        }
    }
}
