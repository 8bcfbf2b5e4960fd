/*
 * Wraps DOM work for the plugin: building schema namespace strings from a parent name, version and
 * suffix, parsing XML from strings, readers or files, and printing elements in pretty or
 * single-line form. Parse failures surface as ParseException, with line and column when the parser
 * reports them. The parseSafe variants log a warning and turn a missing file or a ParseException
 * into a fallback document. The attribute and child helpers treat an empty attribute as absent and
 * walk elements along name paths.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.ParseException;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.diagnostic.Logger;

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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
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

    private static Logger log = Logger.getInstance(StudioXml.class);

    public interface ElementAttributeVisitor {
        void onVisit(Element element, Attr attr);
    }

    /**
     * Builds the schema base, the parent and a slash, then the suffix plus ".xsd". The version and
     * a slash go in between only when PlatformVersion.compare ranks the version below "5.6". For
     * parent and suffix "charts", a version 5.5 ranked below it gives a tail of
     * "charts/5.5/charts.xsd", and otherwise "charts/charts.xsd".
     */
    public static String getNamespace(String parent, String version, String suffix) {
        StringBuilder builder = new StringBuilder(SCHEMAS_URL);

        builder.append(parent).append("/");

        if (PlatformVersion.compare(version, "5.6") < 0) {
            builder.append(version).append("/");
        }

        builder.append(suffix).append(XSD_EXT);
        return builder.toString();
    }

    public static String getCubaNamespace(String version, String suffix) {
        return getNamespace("cuba", version, suffix);
    }

    /**
     * Reduces the project's platform version through getMajorMinorNN first, so the version part
     * comes from the project rather than from a caller argument.
     */
    public static String getCubaNamespace(StudioProject studioProject, String suffix) {
        return getCubaNamespace(
                PlatformVersion.getMajorMinorNN(
                        PlatformVersion.getVersion(studioProject.getProject())),
                suffix);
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

    /**
     * Null or empty removes the attribute, so this helper never stores an empty value. It pairs
     * with getAttribute, which maps the DOM's empty result for a missing attribute back to null.
     */
    public static void setAttribute(Element el, String attr, @Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            el.removeAttribute(attr);
        } else {
            el.setAttribute(attr, value);
        }
    }

    @Nullable
    public static String getAttribute(Element el, String attr) {
        return Strings.emptyToNull(el.getAttribute(attr));
    }

    public static int removeChildren(Element el) {
        int rc = 0;
        // Removing from the end until none remain avoids walking a live child list while it
        // shrinks. Every node kind counts toward the total, text and comments included.
        while (el.hasChildNodes()) {
            el.removeChild(el.getLastChild());
            rc++;
        }
        return rc;
    }

    public static Document parse(String xml) {
        // Defaults to namespace-aware parsing.
        return parse(new StringReader(xml), true);
    }

    public static Document parse(String xml, boolean namespaceAware) {
        return parse(new StringReader(xml), namespaceAware);
    }

    public static Document parse(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilderFactory factory = createDocumentBuilderFactory(namespaceAware);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();

            InputSource inputSource = new InputSource(reader);

            // SAXParseException extends SAXException, so it must be caught first to keep line and
            // column. I/O and configuration failures become unchecked RuntimeException.
            return documentBuilder.parse(inputSource);
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document parse(Path path) {
        try {
            DocumentBuilderFactory factory = createDocumentBuilderFactory(true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            // Every entity lookup, such as a DOCTYPE's external DTD, is answered with an in-memory
            // stream built here, so nothing is fetched by its system id.
            documentBuilder.setEntityResolver((publicId, systemId) ->
                    new InputSource(new ByteArrayInputStream("".getBytes())));
            return documentBuilder.parse(Files.newInputStream(path));
        } catch (SAXParseException e) {
            throw new ParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new ParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document parseSafe(Path path, String incorrectXml) {
        // A missing file is not an error. The fallback is an empty document when incorrectXml is
        // null, otherwise the owner document of the node DomUtil.newDocument builds from that
        // value.
        if (!Files.exists(path)) {
            return incorrectXml == null ? DomUtil.newDocument() : DomUtil.newDocument(incorrectXml).getOwnerDocument();
        }

        try {
            return parse(path);
        } catch (ParseException e) {
            log.warn("ParseException: " + path, e);
            return incorrectXml == null ? DomUtil.newDocument() : DomUtil.newDocument(incorrectXml).getOwnerDocument();
        }
    }

    public static Document parseSafe(String xml, String incorrectXml) {
        try {
            return parse(xml);
        } catch (ParseException e) {
            // The whole input text goes into the warning, so large inputs produce large log
            // entries.
            log.warn("ParseException. Incorrect XML:\n " + xml, e);
            return incorrectXml == null ? DomUtil.newDocument() : DomUtil.newDocument(incorrectXml).getOwnerDocument();
        }
    }

    private static DocumentBuilderFactory createDocumentBuilderFactory(boolean namespaceAware)
            throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        // Coalescing off keeps CDATA sections as separate nodes instead of merging them into
        // adjacent text. Validation is off, so no DTD or schema is checked.
        f.setCoalescing(false);
        f.setValidating(false);
        // do not resolve external entities or load external DTDs
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        return f;
    }

    public static String print(Element element) {
        StringWriter sw = new StringWriter();

        // A fresh serializer is built per call, so pretty and compact settings never mix between
        // print and printCompact.
        DOMSerializer serializer = createSerializer();
        try {
            serializer.serialize(element, sw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return sw.toString();
    }

    @NotNull
    @Contract("-> new")
    private static DOMSerializer createSerializer() {
        // Pretty settings: four-space indent with each attribute on its own line.
        DOMSerializer serializer = new DOMSerializer();
        serializer.setDisplayAttributesOnSeparateLine(true);
        serializer.setIndent(4);
        return serializer;
    }

    private static DOMSerializer prepareSerializer() {
        // Compact settings: empty line separator, zero indent and attributes kept inline.
        DOMSerializer serializer = new DOMSerializer();
        serializer.setLineSeparator("");
        serializer.setDisplayAttributesOnSeparateLine(false);
        serializer.setIndent(0);
        return serializer;
    }

    public static String printCompact(Element element) {
        StringWriter sw = new StringWriter();

        DOMSerializer serializer = prepareSerializer();
        try {
            serializer.serialize(element, sw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return sw.toString();
    }

    public static String getDefaultNamespace(Document document) {
        return new XPathWrapper("namespace-uri(/*)").evaluateAsString(document);
    }

    /**
     * Visits depth first in pre-order: an element's attributes come before any of its child
     * elements.
     */
    public static void walkAttributesRecursive(Element el, ElementAttributeVisitor visitor) {
        walkAttributes(el, visitor);

        for (Element child : DomUtil.getChildren(el)) {
            walkAttributesRecursive(child, visitor);
        }
    }

    public static void walkAttributes(Element el, ElementAttributeVisitor visitor) {
        for (Attr attr : DomUtil.getAttributes(el)) {
            visitor.onVisit(el, attr);
        }
    }

    @Nullable
    public static Element getDeepChild(Element element, String... names) {
        // Takes the first element getDeepChildren finds, or null when the path matches nothing.
        List<Element> deepChildren = getDeepChildren(element, names);
        if (deepChildren.isEmpty()) {
            return null;
        }
        return deepChildren.get(0);
    }

    /**
     * Each name but the last picks the first matching child, and the last name collects all
     * matching children of that parent. For names a, b, c this returns every c under the first b
     * under the first a. A missing step, or no names at all, gives an empty list.
     */
    public static List<Element> getDeepChildren(Element element, String... names) {
        if (names == null || names.length == 0) {
            return Collections.emptyList();
        }

        String[] parentNames = Arrays.copyOfRange(names, 0, names.length - 1);

        Element parent = element;
        for (String name : parentNames) {
            Element child = DomUtil.getChild(parent, name);
            if (child == null) {
                return Collections.emptyList();
            }
            parent = child;
        }

        if (parent == null) {
            return Collections.emptyList();
        }

        return DomUtil.getChildren(parent, names[names.length - 1]);
    }
}
