package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges an extending screen descriptor into the descriptors it extends, giving the flat document
 * the screen shows at run time.
 * An element of the extension with an id changes the ancestor's element with that id, wherever it
 * sits; one without an id changes the ancestor's child with the same tag under the matching parent
 * (for example layout, dsContext or a datasource's query). Its attributes override the
 * ancestor's, its text replaces the ancestor's text, and its children are merged the same way.
 * An element with no counterpart is added to the matching parent, at the position given by an
 * "index" attribute of the extension namespace if there is one, otherwise at the end.
 */
public class XmlInheritanceProcessor {

    public static final String EXTENDS_ATTR = "extends";
    public static final String INDEX_ATTR = "index";

    /**
     * Guards against descriptors that extend each other.
     */
    private static final int MAX_DEPTH = 20;

    /**
     * The screen's descriptor merged into its ancestors' descriptors, or null when the screen's
     * descriptor, the ancestor screen or its descriptor cannot be found.
     */
    @Nullable
    public Document getInheritedDocument(Screen screen) {
        Screen parent = ScreenDesignHelper.findParentScreen(screen);
        if (parent == null) {
            return null;
        }
        Document parentDocument = getProcessedDocument(parent, 0);
        if (parentDocument == null) {
            return null;
        }
        String xml = getXml(screen);
        if (xml == null) {
            return null;
        }
        return merge(parentDocument, StudioXml.parse(xml));
    }

    /**
     * The screen's descriptor as edited, else as stored in its file; null when there is neither.
     */
    @Nullable
    private String getXml(Screen screen) {
        String xml = screen.getXml();
        if (xml == null) {
            Path path = screen.getReferencePath();
            if (path == null || !Files.exists(path)) {
                return null;
            }
            xml = StudioFiles.readString(path);
        }
        return xml;
    }

    @Nullable
    private Document getProcessedDocument(Screen screen, int depth) {
        String xml = getXml(screen);
        if (xml == null) {
            return null;
        }
        Document document = StudioXml.parse(xml);
        String ancestorRef = StudioXml.getAttribute(document.getDocumentElement(), EXTENDS_ATTR);
        if (ancestorRef == null || depth >= MAX_DEPTH) {
            return document;
        }
        Screen parent = ScreenDesignHelper.findScreen(ancestorRef, project);
        Document parentDocument = parent == null ? null : getProcessedDocument(parent, depth + 1);
        return parentDocument == null ? document : merge(parentDocument, document);
    }

    private Project project;

    public XmlInheritanceProcessor(Project project) {
        this.project = project;
    }

    /**
     * Returns a new document: the ancestor with the extension merged in. Neither argument is
     * changed. The "extends" attribute is not carried over, since the result extends nothing.
     */
    public Document merge(Document ancestor, Document extension) {
        Document result = (Document) ancestor.cloneNode(true);
        Element root = result.getDocumentElement();
        Element extRoot = extension.getDocumentElement();

        copyAttributes(extRoot, root);
        root.removeAttribute(EXTENDS_ATTR);
        mergeChildren(result, root, extRoot);
        return result;
    }

    private void mergeChildren(Document result, Element target, Element extElement) {
        List<Element> extChildren = DomUtil.getChildren(extElement);
        if (extChildren.isEmpty()) {
            // A text-only element, such as a query, replaces the ancestor's text.
            String text = extElement.getTextContent();
            if (!Strings.isNullOrEmpty(text) && !text.trim().isEmpty()) {
                target.setTextContent(text);
            }
            return;
        }
        for (Element extChild : extChildren) {
            Element counterpart = findCounterpart(result, target, extChild);
            if (counterpart != null) {
                copyAttributes(extChild, counterpart);
                mergeChildren(result, counterpart, extChild);
            } else {
                Element added = (Element) result.importNode(extChild, true);
                String index = getIndex(added);
                removeIndex(added);
                insert(target, added, index);
            }
        }
    }

    private Element findCounterpart(Document result, Element target, Element extChild) {
        String id = extChild.getAttribute("id");
        if (!Strings.isNullOrEmpty(id)) {
            return findById(result.getDocumentElement(), id);
        }
        for (Element child : DomUtil.getChildren(target)) {
            if (name(child).equals(name(extChild)) && Strings.isNullOrEmpty(child.getAttribute("id"))) {
                return child;
            }
        }
        return null;
    }

    private Element findById(Element element, String id) {
        if (id.equals(element.getAttribute("id"))) {
            return element;
        }
        for (Element child : DomUtil.getChildren(element)) {
            Element found = findById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Namespace declarations and the index attribute are not copied.
     */
    private void copyAttributes(Element from, Element to) {
        for (Attr attr : DomUtil.getAttributes(from)) {
            String name = attr.getName();
            if (name.startsWith("xmlns") || isIndex(attr)) {
                continue;
            }
            to.setAttribute(name, attr.getValue());
        }
    }

    private boolean isIndex(Attr attr) {
        String localName = attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
        return attr.getPrefix() != null && INDEX_ATTR.equals(localName);
    }

    private String getIndex(Element element) {
        for (Attr attr : DomUtil.getAttributes(element)) {
            if (isIndex(attr)) {
                return attr.getValue();
            }
        }
        return null;
    }

    private void removeIndex(Element element) {
        for (Attr attr : DomUtil.getAttributes(element)) {
            if (isIndex(attr)) {
                element.removeAttributeNode(attr);
            }
        }
    }

    /**
     * The index counts element children only; a missing, unreadable or too large index appends.
     */
    private void insert(Element parent, Element child, String index) {
        List<Element> children = DomUtil.getChildren(parent);
        Node before = null;
        if (index != null) {
            try {
                int i = Integer.parseInt(index.trim());
                if (i >= 0 && i < children.size()) {
                    before = children.get(i);
                }
            } catch (NumberFormatException ignored) {
                // appended at the end
            }
        }
        parent.insertBefore(child, before);
    }

    private String name(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }
}
