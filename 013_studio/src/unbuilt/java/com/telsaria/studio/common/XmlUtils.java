/*
 * Helpers for XML work: building schema URLs by product and version, DOM attribute and child
 * utilities, and parsing from strings, readers and files with fallbacks. They also serialise
 * through XmlFormatter and visit attributes recursively. All parse paths share
 * newDocumentBuilderFactory and the same empty entity resolver, and turn SAX errors into
 * LocatedException. loadXmlOrCreate and parseXmlOrDefault catch that exception to substitute a
 * fresh document. Serialising uses a pretty printer shaped by project indent settings, or a raw
 * printer without indentation.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.Project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {

    public static String XPATH_FUNCTIONS_NAMESPACE = "urn:x-com.telsaria.xpath.functions";

    public static final String SCHEMA_BASE_URL = "http://schemas.platform.example/";
    public static final String XSD_EXTENSION = ".xsd";

    private static Logger logger = LoggerFactory.getLogger(XmlUtils.class);

    /**
     * Versions below 5.6, as VersionUtils.compareVersions judges them, get a version folder.
     * Product "cuba", version "5.5" and schema "window" give SCHEMA_BASE_URL plus
     * "cuba/5.5/window.xsd", while "6.0" gives "cuba/window.xsd".
     */
    public static String buildSchemaUrl(String product, String version, String schema) {
        StringBuilder res = new StringBuilder(SCHEMA_BASE_URL);
        res.append(product).append("/");
        if (VersionUtils.compareVersions(version, "5.6") < 0) {
            res.append(version).append("/");
        }
        res.append(schema).append(XSD_EXTENSION);
        return res.toString();
    }

    public static String cubaSchemaUrl(String platformVersion, String schemaName) {
        return buildSchemaUrl("cuba", platformVersion, schemaName);
    }

    /**
     * The project's platform version goes through VersionUtils.majorMinor before the URL is built.
     */
    public static String platformSchemaUrl(Project project, String schemaName) {
        return cubaSchemaUrl(VersionUtils.majorMinor(project.getBaseProjectsGroup().getPlatformVersion()), schemaName);
    }

    public static String windowExtSchemaUrl(String platformVersion) {
        return cubaSchemaUrl(platformVersion, "window-ext");
    }

    public static String mainWindowSchemaUrl(String platformVersion) {
        return cubaSchemaUrl(platformVersion, "mainwindow");
    }

    public static String chartsSchemaUrl(String chartsVersion) {
        return buildSchemaUrl("charts", chartsVersion, "charts");
    }

    /**
     * Null or empty values remove the attribute, so an empty attribute is never written.
     */
    public static void setAttributeOrRemove(org.w3c.dom.Element element, String name, @Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute; mapping it to null makes
     * missing and empty look the same.
     */
    @Nullable
    public static String getAttributeOrNull(org.w3c.dom.Element element, String attr) {
        return Strings.emptyToNull(element.getAttribute(attr));
    }

    /**
     * Removes children from the last one backwards until none remain and returns how many were
     * removed. Text and comment nodes count as well as elements.
     */
    public static int clearChildren(org.w3c.dom.Element e) {
        int count = 0;
        while (e.hasChildNodes()) {
            e.removeChild(e.getLastChild());
            count++;
        }
        return count;
    }

    /**
     * Strict here means namespace-aware parsing; errors still surface as LocatedException.
     */
    public static Document parseXmlStrict(String xml) {
        return parseXmlReader(new StringReader(xml), true);
    }

    public static Document parseXmlString(String xml, boolean namespaceAware) {
        return parseXmlReader(new StringReader(xml), namespaceAware);
    }

    /**
     * The entity resolver hands back empty input for every external entity or DTD, so parsing
     * never reads them. Parse errors carry line and column into LocatedException, other SAX errors
     * are wrapped without a location, and I/O or parser setup failures become RuntimeException.
     */
    public static Document parseXmlReader(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilderFactory factory = newDocumentBuilderFactory(namespaceAware);
            DocumentBuilder db = factory.newDocumentBuilder();
            db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            return db.parse(new InputSource(reader));
        } catch (SAXParseException e) {
            throw new com.telsaria.studio.common.exceptions.LocatedException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new com.telsaria.studio.common.exceptions.LocatedException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as parseXmlReader, but always namespace-aware and reading the file directly.
     */
    public static Document parseXmlFile(Path path) {
        try {
            DocumentBuilderFactory factory = newDocumentBuilderFactory(true);
            DocumentBuilder db = factory.newDocumentBuilder();
            db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            return db.parse(path.toFile());
        } catch (SAXParseException e) {
            throw new com.telsaria.studio.common.exceptions.LocatedException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new com.telsaria.studio.common.exceptions.LocatedException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
       }
    }

    /**
     * A missing or unparsable file yields a fresh document: empty when content is null, otherwise
     * the owner document of the element DomUtil.newDocument builds from content. I/O failures are
     * not caught here and still throw RuntimeException.
     */
    public static Document loadXmlOrCreate(Path path, @Nullable String content) {
        if (!Files.exists(path)) return content == null ? DomUtil.newDocument() : DomUtil.newDocument(content).getOwnerDocument();
        try {
            return parseXmlFile(path);
        } catch (com.telsaria.studio.common.exceptions.LocatedException e) {
            logger.warn("ParseException {}", path);
            return content == null ? DomUtil.newDocument() : DomUtil.newDocument(content).getOwnerDocument();
        }
    }

    /**
     * Malformed content is logged in full and replaced in the same way as in loadXmlOrCreate.
     */
    public static Document parseXmlOrDefault(String content, @Nullable String defaultContent) {
        try {
            return parseXmlStrict(content);
        } catch (com.telsaria.studio.common.exceptions.LocatedException e) {
            logger.warn("ParseException. Incorrect XML {}", content);
            return defaultContent == null ? DomUtil.newDocument() : DomUtil.newDocument(defaultContent).getOwnerDocument();
        }
    }

    /**
     * Non-coalescing keeps CDATA sections as separate nodes rather than merging them into text,
     * and validation is off.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setCoalescing(false);
        factory.setValidating(false);
        return factory;
    }

    /**
     * The IOException branch wraps failures from the formatter, since the StringWriter target is
     * in memory.
     */
    public static String documentToString(Document document, @Nullable Project project) {
        StringWriter stringOut = new StringWriter();
        XmlFormatter format = createPrettyPrinter(project);
        try {
            format.writeDocument(document, stringOut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return stringOut.toString();
    }

    public static String elementToString(org.w3c.dom.Element element, @Nullable Project project) {
        StringWriter stringOut = new StringWriter();
        XmlFormatter format = createPrettyPrinter(project);
        try {
            format.writeElement(element, stringOut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return stringOut.toString();
    }

    /**
     * Without a project, tabs are used. With spaces, the count comes from the project settings,
     * with 4 passed as the fallback. Tab size is always 4.
     */
    private static XmlFormatter createPrettyPrinter(@Nullable Project project) {
        XmlFormatter format = new XmlFormatter();

        if (project != null) {
            boolean useTabs = com.telsaria.studio.backend.settings.SettingsUtils.isUseTabs(project);
            format.setUseTabs(useTabs);

            if (!useTabs) {
                Integer indentSpaces = com.telsaria.studio.backend.settings.SettingsUtils.getIndentSpaces(project, 4);
                format.setIndentSpaces(indentSpaces);
            }
        } else {
            format.setUseTabs(true);
        }

        format.setTabSize(4);
        return format;
    }

    /**
     * Empty indent, no tabs and a tab size of zero give output without added indentation.
     */
    private static XmlFormatter createRawPrinter() {
        XmlFormatter format = new XmlFormatter();
        format.setIndent("");
        format.setUseTabs(false);
        format.setTabSize(0);
        return format;
    }

    public static String elementToRawString(org.w3c.dom.Element element) {
        StringWriter stringOut = new StringWriter();
        XmlFormatter format = createRawPrinter();
        try {
            format.writeElement(element, stringOut);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return stringOut.toString();
    }

    /**
     * XPath namespace-uri gives the root element's namespace, or an empty string when it has none.
     */
    public static String namespaceUri(Document document) {
        return new XPathWrapper("namespace-uri(/*)").evaluateAsString(document);
    }

    /**
     * Visits in depth-first pre-order: an element's attributes come before those of any descendant
     * element. Recursion depth grows with tree depth.
     */
    public static void walkVisit(Element element, AttrVisitor visitor) {
        visitAttributes(element, visitor);

        List<Element> children = DomUtil.getChildren(element);
        for (Element child : children) {
            walkVisit(child, visitor);
        }
    }

    /**
     * The visitor receives the owning element with each of that element's attributes.
     */
    public static void visitAttributes(Element element, AttrVisitor visitor) {
        for (Attr attr : DomUtil.getAttributes(element)) {
            visitor.onVisit(element, attr);
        }
    }

}
