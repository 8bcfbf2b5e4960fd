/*
 * Builds versioned XML schema namespace URIs and wraps DOM parsing, printing and traversal in
 * static helpers. All parsing uses one factory setup: non-validating, non-coalescing and
 * optionally namespace-aware, with external entities replaced. Syntax errors become a
 * ParseException that carries the line and column, and the parseSafe variants catch it and fall
 * back to a fresh document. Printing uses a DOMSerializer whose layout follows the project's
 * settings when a project is given, or a single-line layout for printCompact.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.exceptions.ParseException;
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

public class StudioXml {
    public static String DEFAULT_FUNCTION_NAMESPACE = "urn:x-com.telsaria.xpath.functions";

    public static final String SCHEMAS_URL = "http://schemas.telsaria.com/";
    public static final String XSD_EXT = ".xsd";

    private static Logger log = LoggerFactory.getLogger(StudioXml.class);

    /**
     * The result is SCHEMAS_URL, then baseProjectName and "/", then a version folder, then xsdName
     * and ".xsd". The version folder is added only when BaseProjectVersions.compare ranks
     * xsdVersion below "5.6". If "5.5" ranks below, ("charts", "5.5", "charts") gives SCHEMAS_URL
     * + "charts/5.5/charts.xsd", while a version ranked at or above "5.6" gives SCHEMAS_URL +
     * "charts/charts.xsd".
     */
    public static String getNamespace(String baseProjectName, String xsdVersion, String xsdName) {
        StringBuilder sb = new StringBuilder(SCHEMAS_URL).append(baseProjectName).append("/");

        if (BaseProjectVersions.compare(xsdVersion, "5.6") < 0)
            sb.append(xsdVersion).append("/");

        sb.append(xsdName).append(XSD_EXT);

        return sb.toString();
    }

    public static String getCubaNamespace(String xsdVersion, String xsdName) {
        return getNamespace("cuba", xsdVersion, xsdName);
    }

    /**
     * The platform version is first reduced through BaseProjectVersions.getMajorMinor, so that
     * short form is what gets compared with "5.6" and written into the URI.
     */
    public static String getCubaNamespace(Project project, String xsdName) {
        String xsdVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
        return getCubaNamespace(xsdVersion, xsdName);
    }

    public static String getExtNamespace(String platformVersion) {
        return getCubaNamespace(platformVersion, "window-ext");
    }

    public static String getMainNamespace(String platformVersion) {
        return getCubaNamespace(platformVersion, "mainwindow");
    }

    public static String getChartNamespace(String platformVersion) {
        return getNamespace("charts", platformVersion, "charts");
    }

    /**
     * A null or empty value removes the attribute instead of storing an empty one, so getAttribute
     * then returns null in both cases.
     */
    public static void setAttribute(Element element, String name, @Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so emptyToNull makes
     * absent and empty values both come back as null.
     */
    @Nullable
    public static String getAttribute(Element element, String name) {
        return Strings.emptyToNull(element.getAttribute(name));
    }

    /**
     * Detaches the last child until none remain, so text and comment nodes go too, not only
     * elements. The count is the number of direct children removed, 0 for an element that is
     * already empty.
     */
    public static int removeChildren(Element element) {
        int removed = 0;
        while (element.hasChildNodes()) {
            element.removeChild(element.getLastChild());
            removed++;
        }
        return removed;
    }

    public static Document parse(String xml) {
        return parse(new StringReader(xml), true);
    }

    public static Document parse(String xml, boolean namespaceAware) {
        return parse(new StringReader(xml), namespaceAware);
    }

    /**
     * SAXParseException is caught before its superclass SAXException, so syntax errors keep their
     * line and column. Other SAX failures become a ParseException with no position, and I/O or
     * configuration failures are rethrown unchecked.
     */
    public static Document parse(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilderFactory factory = createDocumentBuilderFactory(namespaceAware);

            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities are resolved to empty content
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            return builder.parse(new InputSource(reader));
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same parser setup as parse(Reader) with namespaces on, but it reads the file directly. A
     * missing or unreadable file surfaces as an IOException and is rethrown as RuntimeException,
     * not as ParseException.
     */
    @Nonnull
    public static Document parse(Path path) {
        try {
            DocumentBuilderFactory factory = createDocumentBuilderFactory(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));

            return builder.parse(path.toFile());
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns a fresh document instead of throwing when the file is missing or not well-formed.
     * With rootName null the document is empty; otherwise it holds only a root element named
     * rootName. Other I/O failures still propagate as RuntimeException.
     */
    @Nonnull
    public static Document parseSafe(Path path, String rootName) {
        // The existence check keeps a missing file away from parse(Path), which would throw a
        // RuntimeException that the catch below does not handle.
        if (!Files.exists(path)) {
            return rootName == null ? DomUtil.newDocument() : DomUtil.newDocument(rootName).getOwnerDocument();
        }
        try {
            return parse(path);
        } catch (ParseException e) {
            log.warn("ParseException {}", path);            
            return rootName == null ? DomUtil.newDocument() : DomUtil.newDocument(rootName).getOwnerDocument();
        }
    }
    
    public static Document parseSafe(String xml, String rootName) {
        try {
            return parse(xml);
        } catch (ParseException e) {
            // The full input text goes into the warning log, not just a position.
            StudioXml.log.warn("ParseException. Incorrect XML {}", xml);            
            return rootName == null ? DomUtil.newDocument() : DomUtil.newDocument(rootName).getOwnerDocument();
        }
    }
    
    /**
     * A new factory is created on each call. Coalescing off keeps CDATA sections as separate nodes
     * instead of merging them into adjacent text, and validation off skips DTD checks.
     */
    private static DocumentBuilderFactory createDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(namespaceAware);
        factory.setCoalescing(false);
        factory.setValidating(false);
        return factory;
    }

    public static String print(Document document, @Nullable Project project) {
        StringWriter writer = new StringWriter();
        DOMSerializer serializer = createSerializer(project);
        try {
            serializer.serialize(document, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    public static String print(Element element, @Nullable Project project) {
        StringWriter writer = new StringWriter();
        DOMSerializer serializer = createSerializer(project);
        try {
            serializer.serialize(element, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }


    /**
     * With a project, attribute placement follows its settings. Only when attributes stay on the
     * element's line is a maximum string length read, with 120 passed as the default. Without a
     * project, attributes go on separate lines. The indent is 4 in every case.
     */
    private static DOMSerializer createSerializer(@Nullable Project project) {
        DOMSerializer serializer = new DOMSerializer();
        if (project != null) {
            boolean displayAttributesOnSeparateLine = SettingsHelper.isDisplayAttributesOnSeparateLine(project);
            serializer.setDisplayAttributesOnSeparateLine(displayAttributesOnSeparateLine);
            if (!displayAttributesOnSeparateLine) {
                serializer.setMaxLengthOfString(SettingsHelper.getMaxLengthOfString(project, 120));
            }
        } else {
            serializer.setDisplayAttributesOnSeparateLine(true);
        }
        serializer.setIndent(4);
        return serializer;
    }

    /**
     * An empty line separator, zero indent and inline attributes put the whole output on one line,
     * as printCompact needs.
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
        return new XPathWrapper("namespace-uri(/*)").evaluateAsString(document);
    }

    /**
     * Pre-order walk: an element's own attributes are visited before those of its element
     * children.
     */
    public static void walkAttributesRecursive(Element element, ElementAttributeVisitor visitor) {
        walkAttributes(element, visitor);

        for (Element childElement : DomUtil.getChildren(element)) {
            walkAttributesRecursive(childElement, visitor);
        }
    }

    public static void walkAttributes(Element element, ElementAttributeVisitor visitor) {
        for (Attr attribute : DomUtil.getAttributes(element)) {
            visitor.onVisit(element, attribute);
        }
    }

    @Nullable
    public static Element getDeepChild(Element root, String... parents) {
        List<Element> deepChildren = getDeepChildren(root, parents);
        return deepChildren.isEmpty() ? null : deepChildren.get(0);
    }

    /**
     * Every name but the last picks one child per level through DomUtil.getChild, and the last
     * name collects all matching children of the element reached. For path ("a", "b", "c") this
     * walks root, then a, then b, and returns every c under that b. A null or empty path, or a
     * missing intermediate child, gives an empty list.
     */
    public static List<Element> getDeepChildren(Element root, String... path) {
        if (path == null || path.length == 0) {
            return Collections.emptyList();
        }

        String[] rootNames = Arrays.copyOfRange(path,0, path.length - 1);

        Element lastRootElem = root;
        for (String rootName : rootNames) {
            Element child = DomUtil.getChild(lastRootElem, rootName);
            if (child == null) {
                return Collections.emptyList();
            }

            lastRootElem = child;
        }

        return lastRootElem == null ? Collections.emptyList()
                : DomUtil.getChildren(lastRootElem, path[path.length - 1]);
    }

    public interface ElementAttributeVisitor {
        void onVisit(Element element, Attr attribute);
    }
}
