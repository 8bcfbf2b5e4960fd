/*
 * Helpers for DOM XML. They build schema addresses by platform version and parse strings and files
 * into Documents, with external entity lookups emptied. They also serialise through XmlWriter
 * using project formatting settings, and provide small element utilities for attributes, child
 * lookup by path and tree visiting. Parse errors surface as XmlParseException, with line and
 * column when the parser reports them, while I/O and configuration errors become RuntimeException.
 * The OrDefault variants catch only XmlParseException and substitute a default document.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.settings.ProjectXmlSettings;
import com.telsaria.studio.backend.pm.PlatformUtils;
import com.telsaria.studio.common.XmlParseException;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtils {

    public static String XPATH_FUNCTIONS_URN = "urn:x-com.telsaria.xpath.functions";
    public static final String SCHEMA_BASE_URL = "http://schemas.telsaria.com/";
    public static final String XSD_SUFFIX = ".xsd";

    private static Logger LOG = LoggerFactory.getLogger(XmlUtils.class);

    public static String buildSchemaUrl(String project, String version, String schemaName) {
        StringBuilder url = new StringBuilder(SCHEMA_BASE_URL);
        url.append(project).append("/");

        // Example: version "5.5" adds a version folder, giving project/5.5/name.xsd after the
        // base; "6.0" gives project/name.xsd.
        if (PlatformUtils.compareVersions(version, "5.6") < 0) {
            url.append(version).append("/");
        }

        return url.append(schemaName).append(XSD_SUFFIX).toString();
    }

    public static String getCubaSchemaUrl(String version, String schemaName) {
        return buildSchemaUrl("cuba", version, schemaName);
    }

    public static String getSchemaUrlForProject(Project project, String schemaName) {
        String baseVersion = PlatformUtils.getBaseVersion(project.getBaseProjectsGroup().getPlatformVersion());
        return getCubaSchemaUrl(baseVersion, schemaName);
    }

    public static String getWindowExtSchemaUrl(String baseVersion) {
        return getCubaSchemaUrl(baseVersion, "window-ext");
    }

    public static String getMainWindowSchemaUrl(String baseVersion) {
        return getCubaSchemaUrl(baseVersion, "mainwindow");
    }

    public static String getChartsSchemaUrl(String baseVersion) {
        return buildSchemaUrl("charts", baseVersion, "charts");
    }

    public static void setAttributeOrRemove(Element element, String attributeName, @Nullable String value) {
        // Both null and "" remove the attribute, so an empty value is never written.
        if (Strings.isNullOrEmpty(value)) {
            element.removeAttribute(attributeName);
        } else {
            element.setAttribute(attributeName, value);
        }
    }

    @Nullable
    public static String getAttributeOrNull(Element element, String attributeName) {
        // DOM returns "" for an absent attribute, so absent and empty attributes both map to null.
        return Strings.emptyToNull(element.getAttribute(attributeName));
    }

    public static int removeAllChildren(Element element) {
        int i = 0;
        // Counts every node type removed, text and comments included, not just elements.
        while (element.hasChildNodes()) {
            element.removeChild(element.getLastChild());
            i++;
        }
        return i;
    }

    public static Document parseXmlString(String xmlString) {
        // The single-argument form always parses namespace-aware.
        return parseXml(new StringReader(xmlString), true);
    }

    public static Document parseXmlString(String xmlString, boolean namespaceAware) {
        return parseXml(new StringReader(xmlString), namespaceAware);
    }

    public static Document parseXml(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilder documentBuilder = newDocumentBuilderFactory(namespaceAware).newDocumentBuilder();
            // prevent loading of external entities
            documentBuilder.setEntityResolver(
                    (publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));
            // The resolver above hands every external entity or DTD lookup an empty stream, so
            // documents with an outside DOCTYPE still parse.
            return documentBuilder.parse(new InputSource(reader));

        } catch (SAXParseException e) {
            // SAXParseException must be caught before its superclass SAXException so the line and
            // column are kept.
            throw new XmlParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new XmlParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            // Reader failures and factory setup errors are not parse errors, so they become
            // unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document parseXmlFile(Path path) {
        try {
            // Files are always parsed namespace-aware, with the same emptied entity lookups as
            // string input.
            DocumentBuilder documentBuilder = newDocumentBuilderFactory(true).newDocumentBuilder();
            // prevent loading of external entities
            EntityResolver entityResolver =
                    (publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes()));
            documentBuilder.setEntityResolver(entityResolver);
            return documentBuilder.parse(path.toFile());

        } catch (SAXParseException e) {
            throw new XmlParseException(null, e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException e) {
            throw new XmlParseException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public static Document loadXmlOrDefault(Path resourcePath, String defaultXml) {
        if (!Files.exists(resourcePath)) {
            // A missing file is not an error: defaultXml decides the result, and null gives an
            // empty document.
            return defaultXml == null ? DomUtil.newDocument() : DomUtil.newDocument(defaultXml).getOwnerDocument();
        }

        try {
            // Only XmlParseException is caught, so a read failure from parseXmlFile still
            // propagates as RuntimeException.
            return parseXmlFile(resourcePath);

        } catch (XmlParseException e) {
            LOG.warn("ParseException {}", resourcePath);
            return defaultXml == null ? DomUtil.newDocument() : DomUtil.newDocument(defaultXml).getOwnerDocument();
        }
    }

    public static Document parseXmlOrDefault(String xml, String defaultXml) {
        try {
            return parseXmlString(xml);
        } catch (XmlParseException e) {
            // The whole input text is logged, however long it is.
            LOG.warn("ParseException. Incorrect XML {}", xml);

            return defaultXml == null ? DomUtil.newDocument() : DomUtil.newDocument(defaultXml).getOwnerDocument();
        }
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(namespaceAware);
        // Non-coalescing keeps CDATA sections as separate nodes instead of merging them into
        // adjacent text.
        documentBuilderFactory.setCoalescing(false);
        documentBuilderFactory.setValidating(false);

        return documentBuilderFactory;
    }

    public static String toXmlString(Document document, @Nullable Project project) {
        StringWriter out = new StringWriter();
        XmlWriter xmlWriter = createXmlWriter(project);
        try {
            xmlWriter.write(document, out);
        } catch (IOException e) {
            // StringWriter never throws IOException, so one caught here can only come from
            // XmlWriter itself.
            throw new RuntimeException(e);
        }

        return out.toString();
    }

    public static String toXmlString(Element element, @Nullable Project project) {
        StringWriter out = new StringWriter();
        XmlWriter xmlWriter = createXmlWriter(project);
        try {
            xmlWriter.write(element, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return out.toString();
    }

    private static XmlWriter createXmlWriter(@Nullable Project project) {
        XmlWriter xmlWriter = new XmlWriter();
        // With a project, its settings choose self-closing tags, and a line width from
        // ProjectXmlSettings is applied only when tags do not self-close; without a project, tags
        // always self-close.
        if (project != null) {
            boolean selfClosingTags = ProjectXmlSettings.isSelfClosingTags(project);
            xmlWriter.setSelfClosingTags(selfClosingTags);
            if (!selfClosingTags) {
                xmlWriter.setLineWidth(ProjectXmlSettings.getLineWidth(project, 120));
            }
        } else {
            xmlWriter.setSelfClosingTags(true);
        }

        // The indent size is 4 in every case.
        xmlWriter.setIndentSize(4);
        return xmlWriter;
    }

    private static XmlWriter createPlainXmlWriter() {
        XmlWriter xmlWriter = new XmlWriter();
        // An empty separator and zero indent put the whole element on one line, with explicit
        // closing tags.
        xmlWriter.setLineSeparator("");
        xmlWriter.setSelfClosingTags(false);
        xmlWriter.setIndentSize(0);

        return xmlWriter;
    }

    public static String toPlainXml(Element element) {
        StringWriter out = new StringWriter();
        XmlWriter xmlWriter = createPlainXmlWriter();
        try {
            xmlWriter.write(element, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return out.toString();
    }

    public static String getNamespaceUri(Document document) {
        XPathWrapper xPath = new XPathWrapper("namespace-uri(/*)");
        // Yields the root element's namespace URI, or an empty string when the root has none.
        return xPath.evaluateAsString(document);
    }

    public static void visitTree(Element element, XmlVisitor visitor) {
        // Pre-order: an element's attributes are visited before any child's, only element children
        // are descended into, and recursion depth follows tree depth.
        visitAttributes(element, visitor);

        List<Element> children = DomUtil.getChildren(element);
        for (Element child : children) {
            visitTree(child, visitor);
        }
    }

    public static void visitAttributes(Element element, XmlVisitor visitor) {
        List<Attr> attrs = DomUtil.getAttributes(element);

        for (Attr attr : attrs) {
            visitor.onVisit(element, attr);
        }
    }

    @Nullable
    public static Element findChild(Element rootElement, String... path) {
        List<Element> children = XmlUtils.findChildren(rootElement, path);
        // Returns the first match in document order, or null when there is none.
        return children.isEmpty() ? null : children.get(0);
    }

    public static List<Element> findChildren(Element rootElement, String... path) {
        if (path == null || path.length == 0) {
            return Collections.emptyList();
        }

        Element targetParent = rootElement;
        // Every name but the last is a step down to one child; the last name selects every
        // matching child. Example: ("a", "b", "item") descends to a, then b, and returns all of
        // b's item children.
        String[] folderPath = Arrays.copyOfRange(path, 0, path.length - 1);
        for (String folder : folderPath) {
            Element child = DomUtil.getChild(targetParent, folder);
            // A missing intermediate step ends with an empty list, not null.
            if (child == null) {
                return Collections.emptyList();
            }

            targetParent = child;
        }

        // targetParent can be null here only when rootElement was null.
        return targetParent == null ? Collections.emptyList() :
                DomUtil.getChildren(targetParent, path[path.length - 1]);
    }
}
