/*
 * Provides static XML helpers: building schema namespace URIs from a platform version, parsing
 * text, readers or files into DOM documents, serializing elements in indented or compact form, and
 * walking or querying elements. Both parse overloads build a non-validating factory through
 * createDocumentBuilderFactory and resolve every external entity to empty content. The parseSafe
 * variants call parse and fall back to a fresh document when the file is absent or the XML is
 * invalid. print and printCompact differ only in how the serializer is configured.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.ParseException;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.DOMSerializer;
import com.intellij.openapi.project.Project;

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

public class StudioXml {

    public static String DEFAULT_FUNCTION_NAMESPACE = "urn:x-com.telsaria.xpath.functions";

    public static final String SCHEMAS_URL = "http://schemas.telsaria.com/";

    public static final String XSD_EXT = ".xsd";

    private static Logger log = LoggerFactory.getLogger(StudioXml.class);

    /**
     * The URI is the schemas base, then the artifact, then the version only when it compares lower
     * than 5.6, then the xsd name with the .xsd extension. For example, artifact "charts" with
     * version "5.5" and name "charts" appends "charts/5.5/charts.xsd", while version "6.0" appends
     * "charts/charts.xsd".
     */
    public static String getNamespace(String artifact, String version, String xsdName) {
        StringBuilder sb = new StringBuilder(SCHEMAS_URL);

        sb.append(artifact).append("/");

        if (PlatformVersion.compare(version, "5.6") < 0) {
            sb.append(version).append("/");
        }

        sb.append(xsdName).append(XSD_EXT);

        return sb.toString();
    }

    public static String getCubaNamespace(String version, String xsdName) {
        return getNamespace("cuba", version, xsdName);
    }

    /**
     * The project's platform version is passed through PlatformVersion.getMajorMinorNN before the
     * URI is built, so the 5.6 check sees that form rather than the raw version string.
     */
    public static String getCubaNamespace(StudioProject project, String xsdName) {
        Project intellijProject = project.getProject();
        String version = PlatformVersion.getVersion(intellijProject);
        return getCubaNamespace(
                PlatformVersion.getMajorMinorNN(version), xsdName);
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
     * A null or empty value removes the attribute instead of writing an empty one, so this method
     * and getAttribute treat absent and empty alike.
     */
    public static void setAttribute(Element element, String name, @Nullable String value) {
        if (Strings.isNullOrEmpty(value))
            element.removeAttribute(name);
        else
            element.setAttribute(name, value);
    }

    @Nullable
    public static String getAttribute(Element element, String name) {
        // DOM returns an empty string for a missing attribute, and emptyToNull turns that into
        // null.
        String value = element.getAttribute(name);
        return Strings.emptyToNull(value);
    }

    /**
     * Takes off the last child until none remain and returns how many nodes were removed. This
     * counts every node type, including text and comments, not only elements.
     */
    public static int removeChildren(Element parent) {
        int i = 0;
        while (parent.hasChildNodes()) {
            parent.removeChild(parent.getLastChild());
            i++;
        }
        return i;
    }

    /**
     * Defaults to namespace-aware parsing.
     */
    public static Document parse(String xml) {
        return parse(new StringReader(xml), true);
    }

    public static Document parse(String xml, boolean namespaceAware) {
        return parse(new StringReader(xml), namespaceAware);
    }

    public static Document parse(Reader reader, boolean namespaceAware) {
        try {
            DocumentBuilderFactory documentBuilderFactory = createDocumentBuilderFactory(namespaceAware);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // external entities resolve to empty content
            documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream("".getBytes())));

            InputSource inputSource = new InputSource(reader);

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
            DocumentBuilderFactory documentBuilderFactory = createDocumentBuilderFactory(true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // As in the Reader variant, any external entity yields an empty stream, so DTDs and
            // external references are never fetched. This path is always namespace-aware.
            documentBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new ByteArrayInputStream("".getBytes()));
                }
            });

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
    public static Document parseSafe(Path path, String emptyXML) {
        // A missing file is not an error here; it yields the fallback document. Only
        // ParseException is caught, so I/O failures from parse still propagate as
        // RuntimeException.
        if (!Files.exists(path)) {
            return emptyXML == null
                    ? DomUtil.newDocument()
                    : DomUtil.newDocument(emptyXML).getOwnerDocument();
        }

        try {
            return parse(path);
        } catch (ParseException e) {
            log.warn("ParseException {}", path);
            return emptyXML == null
                    ? DomUtil.newDocument()
                    : DomUtil.newDocument(emptyXML).getOwnerDocument();
        }
    }

    /**
     * Unlike the Path variant, there is no existence check, and the whole invalid content is
     * logged at warn level.
     */
    public static Document parseSafe(String contents, String emptyXML) {
        try {
            return parse(contents);
        } catch (ParseException e) {
            log.warn("ParseException. Incorrect XML {}", contents);
            return emptyXML == null
                    ? DomUtil.newDocument()
                    : DomUtil.newDocument(emptyXML).getOwnerDocument();

        }
    }

    /**
     * Coalescing is off, so CDATA sections stay separate nodes. No DTD or schema validation is
     * done, which makes namespace-awareness the only switch callers control.
     */
    private static DocumentBuilderFactory createDocumentBuilderFactory(boolean namespaceAware) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(namespaceAware);
        documentBuilderFactory.setCoalescing(false);
        documentBuilderFactory.setValidating(false);

        return documentBuilderFactory;
    }


    /**
     * Produces multi-line output with 4-space indent and each attribute on its own line; any
     * IOException from writing to the in-memory StringWriter is rethrown unchecked.
     */
    public static String print(Element element, @Nullable StudioProject project) {
        StringWriter sw = new StringWriter();
        DOMSerializer serializer = createSerializer(project);
        try {
            serializer.serialize(element, sw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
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
     * The empty line separator, zero indent and inline attributes make the serializer emit the
     * whole element on one line.
     */
    private static DOMSerializer prepareSerializer() {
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

    /**
     * Evaluates namespace-uri of the root element; the result is an empty string when the root has
     * no namespace, including documents parsed with namespaceAware false.
     */
    public static String getDefaultNamespace(Document doc) {
        XPathWrapper xpath = new XPathWrapper("namespace-uri(/*)");
        return xpath.evaluateAsString(doc);
    }

    /**
     * Pre-order walk: an element's own attributes are visited before any descendant's, and only
     * element children are descended into.
     */
    public static void walkAttributesRecursive(Element element, ElementAttributeVisitor visitor) {
        walkAttributes(element, visitor);

        for (Element e : DomUtil.getChildren(element)) {
            walkAttributesRecursive(e, visitor);
        }
    }

    public static void walkAttributes(Element element, ElementAttributeVisitor visitor) {
        for (Attr attr : DomUtil.getAttributes(element)) {
            visitor.onVisit(element, attr);
        }
    }

    /**
     * Returns the first match of getDeepChildren, or null when the path is empty or any step is
     * missing.
     */
    @Nullable
    public static Element getDeepChild(Element element, String... path) {
        List<Element> deepChildren = getDeepChildren(element , path);
        if (deepChildren.isEmpty()) {
            return null;
        }

        return deepChildren.get(0);
    }

    /**
     * Every path name but the last selects the one child named that at each level; the last name
     * then selects all matching children. For example, path ("a", "b", "c") goes to the a child,
     * then its b child, and returns all c children of that b. An empty or null path yields an
     * empty list.
     */
    public static List<Element> getDeepChildren(Element element, String... path) {
        if (path == null || path.length == 0) {
            return Collections.emptyList();
        }

        String[] parents = Arrays.copyOfRange(path, 0, path.length - 1);

        Element parent = element;
        for (String parentName : parents) {
            Element newParent = DomUtil.getChild(parent, parentName);
            if (newParent == null) {
                return Collections.emptyList();
            }

            parent = newParent;
        }

        // parent can only be null here if the starting element was null and the path had a single
        // name.
        if (parent == null) {
            return Collections.emptyList();
        }

        return DomUtil.getChildren(parent, path[path.length - 1]);
    }

    /**
     * Callback for walkAttributes and walkAttributesRecursive, called once per attribute with its
     * owning element.
     */
    public interface ElementAttributeVisitor {
        void onVisit(Element element, Attr attr);
    }
}
