// Stand-in for IntelliJ's com.intellij.util.xml.NanoXmlUtil (XML support, not in kotlin-compiler):
// a light event parser for indexers, here on the JDK's StAX reader; the builder gets the events
// that the callers' builders handle.
package com.intellij.util.xml;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class NanoXmlUtil {

    /**
     * Reads the XML and reports its elements, attributes and text to the builder, with local
     * names. A document that does not parse ends the events where the error is; no exception.
     */
    public static void parse(Reader reader, IXMLBuilderAdapter builder) {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        XMLStreamReader xml = null;
        try {
            xml = factory.createXMLStreamReader(reader);
            while (xml.hasNext()) {
                int event = xml.next();
                int line = xml.getLocation().getLineNumber();
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        String name = xml.getLocalName();
                        String prefix = xml.getPrefix();
                        String uri = xml.getNamespaceURI();
                        builder.startElement(name, prefix, uri, null, line);
                        for (int i = 0; i < xml.getAttributeCount(); i++) {
                            builder.addAttribute(xml.getAttributeLocalName(i), xml.getAttributePrefix(i),
                                    xml.getAttributeNamespace(i), xml.getAttributeValue(i), xml.getAttributeType(i));
                        }
                        builder.elementAttributesProcessed(name, prefix, uri);
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        builder.endElement(xml.getLocalName(), xml.getPrefix(), xml.getNamespaceURI());
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                        builder.addPCData(new StringReader(xml.getText()), null, line);
                        break;
                    default:
                        break;
                }
            }
        } catch (XMLStreamException e) {
            // Not well-formed: the events so far stand.
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (XMLStreamException ignored) {
                }
            }
        }
    }

    /** A builder that ignores every event; the callers override the events they need. */
    public static class IXMLBuilderAdapter {
        public void startElement(String name, String nsPrefix, String nsURI, String systemID, int lineNr) {
        }

        public void addAttribute(String key, String nsPrefix, String nsURI, String value, String type) {
        }

        public void elementAttributesProcessed(String name, String nsPrefix, String nsURI) {
        }

        public void endElement(String name, String nsPrefix, String nsURI) {
        }

        public void addPCData(Reader reader, String systemID, int lineNr) {
        }
    }
}
