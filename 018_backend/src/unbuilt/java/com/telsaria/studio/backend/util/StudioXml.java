/*
 * Helpers for reading, building and writing XML DOM documents for studio projects. Namespace URIs
 * are put together from SCHEMAS_URL, a platform name, an optional version folder and a schema
 * name. Parsing goes through a non-validating DocumentBuilder whose entity resolver returns empty
 * content, and its failures are turned into ParseException or RuntimeException. The parseSafe
 * variants catch ParseException and fall back to a new document. Output goes through DOMSerializer
 * in either an indented or a single-line layout, and the remaining methods read attributes, walk
 * attributes and find nested children.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.ParseException;
import com.telsaria.studio.backend.model.StudioProject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class StudioXml {
    public static String DEFAULT_FUNCTION_NAMESPACE = "urn:x-com.telsaria.xpath.functions";
    public static final String SCHEMAS_URL = "http://schemas.telsaria.com/";
    public static final String XSD_EXT = ".xsd";
    private static Logger log = LoggerFactory.getLogger(StudioXml.class);

    /**
     * The version folder is added only for versions below 5.6, e.g. ("cuba", "5.5", "window")
     * gives SCHEMAS_URL followed by "cuba/5.5/window.xsd", while version "6.0" gives
     * "cuba/window.xsd".
     */
    public static String getNamespace(String platform, String version, String schema) {
        StringBuilder namespace = new StringBuilder(SCHEMAS_URL);
        namespace.append(platform).append("/");
        if (PlatformVersion.compare(version, "5.6") < 0) {
            namespace.append(version).append("/");
        }
        namespace.append(schema).append(XSD_EXT);
        return namespace.toString();
    }

    public static String getCubaNamespace(String version, String schema) {
        return getNamespace("cuba", version, schema);
    }

    public static String getCubaNamespace(StudioProject project, String schema) {
        // The project's full platform version is reduced to major.minor before building the
        // namespace, so the 5.6 cut-off is checked on that shorter form.
        return getCubaNamespace(PlatformVersion.getMajorMinor(PlatformVersion.getVersion(project.getProject())), schema);
    }

    public static String getExtNamespace(String version) {
        return getCubaNamespace(version, "window-ext");
    }

    public static String getMainNamespace(String version) {
        return getCubaNamespace(version, "mainwindow");
    }

    public static String getChartNamespace(String version) {
        return getNamespace("charts", version, "charts");
    }

    public static void setAttribute(Element element, String name, @Nullable String value) {
        // A null or empty value removes the attribute, so an empty attribute is never written.
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    @Nullable
    public static String getAttribute(Element element, String name) {
        // DOM returns an empty string for a missing attribute; mapping it to null makes absent and
        // empty read the same.
        return Strings.emptyToNull(element.getAttribute(name));
    }

    /**
     * Removes every child node, including text and comment nodes, from the last one backwards, and
     * returns how many were removed.
     */
    public static int removeChildren(Element element) {
        int childrenCount = 0;
        while (element.hasChildNodes()) {
            element.removeChild(element.getLastChild());
            childrenCount++;
        }
        return childrenCount;
    }

    /**
     * Always namespace aware; use the two-argument overload to turn that off.
     */
    public static Document parse(String xmlContent) {
        return parse(new StringReader(xmlContent), true);
    }

    public static Document parse(String xmlContent, boolean namespaceAware) {
        return parse(new StringReader(xmlContent), namespaceAware);
    }

    public static Document parse(Reader xmlContent, boolean namespaceAware) {
        try {
            DocumentBuilderFactory dbf = createDocumentBuilderFactory(namespaceAware);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // external entities and DTDs are resolved to empty content
            db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            return db.parse(new InputSource(xmlContent));
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document parse(Path xmlPath) {
        try {
            DocumentBuilderFactory dbf = createDocumentBuilderFactory(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // external entities and DTDs are resolved to empty content
            db.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            // The try-with-resources closes the file stream whether parsing succeeds or throws.
            try (InputStream xmlStream = Files.newInputStream(xmlPath)) {
                return db.parse(xmlStream);
            }
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document parseSafe(Path xmlPath, String xmlTemplate) {
        if (!Files.exists(xmlPath)) {
            // DomUtil.newDocument(String) returns an element, so getOwnerDocument is needed to
            // return the document itself.
            return xmlTemplate == null ? DomUtil.newDocument() : DomUtil.newDocument(xmlTemplate).getOwnerDocument();
        }
        try {
            return parse(xmlPath);
        } catch (ParseException e) {
            log.warn("ParseException {}", xmlPath);
            return xmlTemplate == null ? DomUtil.newDocument() : DomUtil.newDocument(xmlTemplate).getOwnerDocument();
        }
    }

    /**
     * Same fallback as the Path variant, but the whole faulty content is written to the warning
     * log.
     */
    public static Document parseSafe(String content, String xmlTemplate) {
        try {
            return parse(content);
        } catch (ParseException e) {
            log.warn("ParseException. Incorrect XML {}", content);
            return xmlTemplate == null ? DomUtil.newDocument() : DomUtil.newDocument(xmlTemplate).getOwnerDocument();
        }
    }

    private static DocumentBuilderFactory createDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        // Non-coalescing keeps CDATA sections as separate nodes instead of merging them into text.
        dbf.setCoalescing(false);
        dbf.setValidating(false);
        return dbf;
    }

    public static String print(Element element, @Nullable StudioProject project) {
        StringWriter writer = new StringWriter();

        // Attributes are placed on separate lines with an indent of 4, whether or not a project is
        // given.
        DOMSerializer serializer = createSerializer(project);

        try {
            serializer.serialize(element, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    private static DOMSerializer createSerializer(@Nullable StudioProject project) {
        DOMSerializer serializer = new DOMSerializer();
        if (project != null) {
            serializer.setDisplayAttributesOnSeparateLine(true);
        } else {
            serializer.setDisplayAttributesOnSeparateLine(true);
        }

        serializer.setIndent(4);
        return serializer;
    }

    /**
     * An empty line separator and zero indent put the whole element on one line with attributes
     * inline.
     */
    private static DOMSerializer prepareSerializer() {
        DOMSerializer serializer = new DOMSerializer();
        serializer.setLineSeparator("");
        serializer.setDisplayAttributesOnSeparateLine(false);
        serializer.setIndent(0);
        return serializer;
    }

    public static String printCompact(Element element) {
        StringWriter writer = new StringWriter();

        DOMSerializer serializer = prepareSerializer();

        try {
            serializer.serialize(element, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    public static String getDefaultNamespace(Document document) {
        XPathWrapper namespace = new XPathWrapper("namespace-uri(/*)");
        // The XPath gives the namespace URI of the root element, which is the empty string when
        // the root has no namespace.
        return namespace.evaluateAsString(document);
    }

    /**
     * Visits depth-first, handing each element's own attributes to the visitor before descending
     * into its child elements.
     */
    public static void walkAttributesRecursive(Element element, ElementAttributeVisitor visitor) {
        walkAttributes(element, visitor);
        for (Element child : DomUtil.getChildren(element)) {
            walkAttributesRecursive(child, visitor);
        }
    }

    public static void walkAttributes(Element element, ElementAttributeVisitor visitor) {
        for (Attr a : DomUtil.getAttributes(element)) {
            visitor.onVisit(element, a);
        }
    }

    @Nullable
    public static Element getDeepChild(Element element, String... path) {
        List<Element> children = StudioXml.getDeepChildren(element, path);
        // Returns the first element that getDeepChildren finds, or null when there is none.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Each name but the last follows only the first matching child, then all children with the
     * last name are returned; e.g. path ("a", "b", "c") gives every "c" under the first "b" of the
     * first "a", or an empty list if any step is missing.
     */
    public static List<Element> getDeepChildren(Element element, String... path) {
        // A null or empty path gives an empty list rather than the element itself.
        if (path == null || path.length == 0) {
            return Collections.emptyList();
        }
        String[] pathWithoutLast = Arrays.copyOfRange(path, 0, path.length - 1);
        Element child = element;
        for (String item : pathWithoutLast) {
            child = DomUtil.getChild(child, item);
            if (child == null) {
                return Collections.emptyList();
            }
        }

        return child == null ? Collections.emptyList() : DomUtil.getChildren(child, path[path.length - 1]);
    }
}
