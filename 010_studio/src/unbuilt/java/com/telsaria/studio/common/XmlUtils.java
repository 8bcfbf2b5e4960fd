/*
 * DOM helpers for project XML: they build schema URLs from a platform version, parse strings,
 * readers and files into Documents, write them back with project-specific formatting, and query or
 * walk element trees. Parsing goes through newDocumentBuilderFactory with validation off and
 * external entities replaced by empty input, and SAX errors are mapped to XmlParseException.
 * Serialization uses XmlWriter, set up either from project settings or in a single-line plain
 * form. The tree helpers rely on DomUtil for child and attribute access.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.m.SettingsFlags;
import com.telsaria.studio.common.exception.XmlParseException;
import com.telsaria.studio.common.model.Project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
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

    public static String xpathFunctionsNamespace = "urn:x-com.telsaria.xpath.functions";

    public static final String telsariaSchemaBase = "http://schemas.telsaria.com/";
    public static final String xsdExtension = ".xsd";

    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);

    /** Returns the URL of an XSD schema; versions before 5.6 include the version in the path. */
    public static String schemaUrl(String project, String version, String name) {
        // For example project 'charts', version '5.5' and name 'charts' give the base plus
        // 'charts/5.5/charts.xsd' when compareVersions ranks 5.5 below 5.6; from 5.6 on the
        // version segment is omitted, giving 'charts/charts.xsd'.
        StringBuilder builder = new StringBuilder(telsariaSchemaBase)
                .append(project)
                .append("/");
        if ((ProjectUtils.compareVersions(version, "5.6") < 0)) {
            builder.append(version)
                    .append("/");
        }
        builder.append(name)
               .append(xsdExtension);
        return builder.toString();
    }

    public static String cubaSchemaUrl(final String platformVersion, final String name) {
        return schemaUrl("cuba", platformVersion, name);
    }

    public static String schemaUrlForProject(Project project, final String name) {
        // The project's platform version is first reduced by ProjectUtils.getFrameworkVersion, so
        // the schema URL depends on that derived version rather than the raw one.
        String frameworkVersion = ProjectUtils.getFrameworkVersion(project.getBaseProjectsGroup().getPlatformVersion());
        return cubaSchemaUrl(frameworkVersion, name);
    }

    public static String windowExtSchemaUrl(String version) {
        return cubaSchemaUrl(version, "window-ext");
    }

    public static String mainWindowSchemaUrl(String version) {
        return cubaSchemaUrl(version, "mainwindow");
    }

    public static String chartsSchemaUrl(String version) {
        return schemaUrl("charts", version, "charts");
    }

    /**
     * Remove or set attribute
     * @param attribute value can be null, then removing
     */
    public static void setOrRemoveAttribute(Element element, String attributeName, @Nullable String attribute) {
        // Empty values are treated like null and remove the attribute, so an attribute is never
        // written with an empty value.
        if (Strings.isNullOrEmpty(attribute)) {
            element.removeAttribute(attributeName);
        } else {
            element.setAttribute(attributeName, attribute);
        }
    }

    @Nullable
    public static String getAttributeOrNull(Element element, String attributeName) {
        // DOM returns an empty string for a missing attribute, so missing and empty attributes
        // both yield null.
        return Strings.emptyToNull(element.getAttribute(attributeName));
    }

    /**
     * Removes every child node, text and comments included, starting from the last, and returns
     * how many were removed; a leaf gives 0.
     */
    public static int removeAllChildren(Element element) {
        int result = 0;
        while (element.hasChildNodes()) {
            element.removeChild(element.getLastChild());
            result++;
        }
        return result;
    }

    public static Document parseXmlNamespaceAware(String xml) {
        return parseXml(new StringReader(xml), true);
    }

    public static Document parseXmlString(String xml, boolean namespaceAware) {
        return parseXml(new StringReader(xml), namespaceAware);
    }

    /**
     * Syntax errors carry line and column in the XmlParseException, other SAX failures wrap the
     * exception alone, and I/O or parser setup problems become unchecked RuntimeExceptions.
     */
    public static Document parseXml(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory(namespaceAware);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // external entities are resolved to empty content
            db.setEntityResolver((publicId, systemId) ->
                    new InputSource(new ByteArrayInputStream("".getBytes())));
            return db.parse(new InputSource(reader));
        } catch (SAXParseException ex) {
            throw new XmlParseException(null, ex.getLineNumber(), ex.getColumnNumber(), ex);
        } catch (SAXException ex) {
            throw new XmlParseException(ex);
        } catch (IOException | ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Nonnull
    public static Document parseXmlFile(Path filePath) {
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setEntityResolver((publicId, systemId) ->
                    new InputSource(new ByteArrayInputStream("".getBytes())));
            return db.parse(filePath.toFile());
        } catch (SAXParseException ex) {
            throw new XmlParseException(null, ex.getLineNumber(), ex.getColumnNumber(), ex);
        } catch (SAXException ex) {
            throw new XmlParseException(ex);
        } catch (IOException | ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Nonnull
    public static Document parseXmlFileOrDefault(Path path, String xml) {
        if (!Files.exists(path)) {
            return xml == null ? DomUtil.newDocument() : DomUtil.newDocument(xml).getOwnerDocument();
        }
        try {
            return parseXmlFile(path);
        } catch (XmlParseException ex) {
            log.warn("ParseException {}", path);
        }
        return xml == null ? DomUtil.newDocument() : DomUtil.newDocument(xml).getOwnerDocument();
    }

    /**
     * Parses namespace-aware; on a parse error the input is logged and a document from def is
     * returned instead, or an empty document when def is null.
     */
    public static Document parseXmlOrDefault(String xml, String def) {
        try {
            return parseXmlNamespaceAware(xml);
        } catch (XmlParseException ex) {
            log.warn("ParseException. Incorrect XML {}", xml);
        }
        return def == null ? DomUtil.newDocument() : DomUtil.newDocument(def).getOwnerDocument();

    }

    /**
     * With coalescing off, CDATA sections stay separate nodes instead of being merged into
     * adjacent text, and with validation off no DTD validation is performed.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        dbf.setCoalescing(false);
        dbf.setValidating(false);
        return dbf;
    }

    public static String toXmlString(Document doc, @Nullable Project project) {
        StringWriter w = new StringWriter();
        XmlWriter xmlw = createXmlWriter(project);
        try {
            xmlw.write(doc, w);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return w.toString();
    }

    public static String elementToXmlString(Element element, @Nullable Project project) {
        StringWriter w = new StringWriter();
        XmlWriter xmlw = createXmlWriter(project);
        try {
            xmlw.write(element, w);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return w.toString();
    }

    /**
     * With a project, its settings decide whether each attribute goes on its own line, and the
     * maximum line length, with 120 as the fallback, applies only when attributes share a line.
     * Without a project, attributes always go on separate lines. The indent is 4 in both cases.
     */
    private static XmlWriter createXmlWriter(@Nullable Project project) {
        XmlWriter xmlw = new XmlWriter();
        if (project != null) {
            boolean displayOnSeparateLines = SettingsFlags.isDisplayXmlAttributesOnSeparateLines(project);
            xmlw.setAttributesOnSeparateLines(displayOnSeparateLines);
            if (!displayOnSeparateLines) {
                int maxLength = SettingsFlags.getMaxXmlLineLength(project, 120);
                xmlw.setMaxLineLength(maxLength);
            }
        } else {
            xmlw.setAttributesOnSeparateLines(true);
        }
        xmlw.setIndent(4);
        return xmlw;
    }

    /**
     * An empty line separator and zero indent put the whole element on one line.
     */
    private static XmlWriter createPlainXmlWriter() {
        XmlWriter xmlw = new XmlWriter();
        xmlw.setLineSeparator("");
        xmlw.setAttributesOnSeparateLines(false);
        xmlw.setIndent(0);
        return xmlw;
    }

    /** Converts element to an XML string without indentation. */
    public static String elementToPlainXml(Element element) {
        StringWriter w = new StringWriter();
        XmlWriter xmlw = createPlainXmlWriter();
        try {
            xmlw.write(element, w);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return w.toString();
    }

    public static String getNamespaceUri(Document doc) {
        // Evaluates the XPath namespace-uri of the root element; a root with no namespace gives an
        // empty string.
        XPathWrapper xpath = new XPathWrapper("namespace-uri(/*)");
        return xpath.evaluateAsString(doc);
    }

    /**
     * Depth-first and pre-order: an element's own attributes are visited before any of its
     * descendants', and the recursion depth grows with the tree depth.
     */
    public static void visitTree(Element element, AttributeVisitor visitor) {
        visitAttributes(element, visitor);
        for (Element c : DomUtil.getChildren(element)) {
            visitTree(c, visitor);
        }
    }

    public static void visitAttributes(Element element, AttributeVisitor visitor) {
        for (Attr a : DomUtil.getAttributes(element)) {
            visitor.onVisit(element, a);
        }
    }

    @Nullable
    public static Element findChild(Element element, String... firstPath) {
        List<Element> elements = findChildren(element, firstPath);
        if (elements.isEmpty()) {
            return null;
        }
        return elements.get(0);
    }

    /**
     * Every name but the last steps down to the child DomUtil.getChild finds at that level, and
     * the last name selects all matching children. For example ('a','b','c') steps to a, then to
     * its b, and returns all c children of that b, while a single name returns the matching direct
     * children. A missing step, or no names at all, gives an empty list.
     */
    public static List<Element> findChildren(Element element, String... firstPath) {
        if (firstPath == null || firstPath.length == 0) {
            return Collections.emptyList();
        }

        // The copy excludes the last name, which is matched separately at the end.
        String[] path = Arrays.copyOfRange(firstPath, 0, firstPath.length - 1);
        Element result = element;
        for (String name : path) {
            result = DomUtil.getChild(result, name);
            if (result == null) {
                return Collections.emptyList();
            }
        }
        return result == null ? Collections.emptyList() : DomUtil.getChildren(result, firstPath[firstPath.length-1]);
    }
}
