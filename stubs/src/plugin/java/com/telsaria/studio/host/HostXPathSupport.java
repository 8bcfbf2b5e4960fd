// Part of the host stand-in (PluginHost): the XPath View plug-in's application service XPathSupport, which the
// IDE ships and the core lacks: Jaxen XPath expressions evaluated over the XML PSI (the file's document, its tags,
// their attributes and texts), with the given namespace prefixes bound; what they select are the PSI elements.
package com.telsaria.studio.host;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.intellij.plugins.xpathView.support.XPathSupport;
import org.intellij.plugins.xpathView.util.Namespace;
import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;

/**
 * Compiles each expression with Jaxen over one shared navigator of the XML PSI, binding only the
 * given prefixes; the navigator shows Jaxen no comments, processing instructions or namespace
 * nodes, so comment(), processing-instruction() and the namespace axis select nothing, unlike
 * XPath's own data model.
 */
class HostXPathSupport extends XPathSupport {
    private static final PsiNavigator NAVIGATOR = new PsiNavigator();

    @Override
    public XPath createXPath(XmlFile file, String expression, Collection<Namespace> namespaces) throws JaxenException {
        BaseXPath xPath = new BaseXPath(expression, NAVIGATOR);
        SimpleNamespaceContext context = new SimpleNamespaceContext();
        for (Namespace namespace : namespaces) {
            context.addNamespace(namespace.prefix, namespace.uri);
        }
        xPath.setNamespaceContext(context);
        return xPath;
    }

    /** Jaxen's view of the XML PSI: the document is the file's XmlDocument, elements are tags. */
    private static class PsiNavigator extends DefaultNavigator {
        @Override
        public Iterator getChildAxisIterator(Object node) {
            List<PsiElement> children = new ArrayList<>();
            // A document's only child here is its root tag; nodes before or after it are never
            // reached.
            if (node instanceof XmlDocument) {
                XmlTag root = ((XmlDocument) node).getRootTag();
                if (root != null) {
                    children.add(root);
                }
            } else if (node instanceof XmlTag) {
                for (PsiElement child : ((XmlTag) node).getChildren()) {
                    if (child instanceof XmlTag || child instanceof XmlText) {
                        children.add(child);
                    }
                }
            }
            return children.iterator();
        }

        @Override
        public Iterator getParentAxisIterator(Object node) {
            Object parent = getParentNode(node);
            return parent == null ? Collections.emptyIterator() : Collections.singletonList(parent).iterator();
        }

        @Override
        public Object getParentNode(Object node) {
            if (node instanceof XmlAttribute) {
                return ((XmlAttribute) node).getParent();
            }
            if (node instanceof XmlTag || node instanceof XmlText) {
                PsiElement parent = ((PsiElement) node).getParent();
                return parent instanceof XmlTag || parent instanceof XmlDocument ? parent : null;
            }
            return null;
        }

        @Override
        public Iterator getAttributeAxisIterator(Object node) {
            return node instanceof XmlTag
                    ? Arrays.asList((Object[]) ((XmlTag) node).getAttributes()).iterator()
                    : Collections.emptyIterator();
        }

        @Override
        public Object getDocumentNode(Object node) {
            return ((PsiElement) node).getContainingFile() instanceof XmlFile
                    ? ((XmlFile) ((PsiElement) node).getContainingFile()).getDocument() : null;
        }

        @Override
        public String getElementNamespaceUri(Object element) {
            return ((XmlTag) element).getNamespace();
        }

        @Override
        public String getElementName(Object element) {
            return ((XmlTag) element).getLocalName();
        }

        @Override
        public String getElementQName(Object element) {
            return ((XmlTag) element).getName();
        }

        @Override
        public String getAttributeNamespaceUri(Object attribute) {
            return ((XmlAttribute) attribute).getNamespace();
        }

        @Override
        public String getAttributeName(Object attribute) {
            return ((XmlAttribute) attribute).getLocalName();
        }

        @Override
        public String getAttributeQName(Object attribute) {
            return ((XmlAttribute) attribute).getName();
        }

        @Override
        public boolean isDocument(Object object) {
            return object instanceof XmlDocument;
        }

        @Override
        public boolean isElement(Object object) {
            return object instanceof XmlTag;
        }

        @Override
        public boolean isAttribute(Object object) {
            return object instanceof XmlAttribute;
        }

        @Override
        public boolean isNamespace(Object object) {
            return false;
        }

        @Override
        public boolean isComment(Object object) {
            return false;
        }

        @Override
        public boolean isText(Object object) {
            return object instanceof XmlText;
        }

        @Override
        public boolean isProcessingInstruction(Object object) {
            return false;
        }

        @Override
        public String getCommentStringValue(Object comment) {
            return "";
        }

        @Override
        public String getElementStringValue(Object element) {
            // The text is trimmed, whereas XPath 1.0's string-value of an element keeps the
            // whitespace of its text.
            return ((XmlTag) element).getValue().getTrimmedText();
        }

        @Override
        public String getAttributeStringValue(Object attribute) {
            String value = ((XmlAttribute) attribute).getValue();
            return value == null ? "" : value;
        }

        @Override
        public String getNamespaceStringValue(Object namespace) {
            return "";
        }

        @Override
        public String getTextStringValue(Object text) {
            return ((XmlText) text).getValue();
        }

        @Override
        public String getNamespacePrefix(Object namespace) {
            return "";
        }

        @Override
        public XPath parseXPath(String expression) throws JaxenException {
            return new BaseXPath(expression, this);
        }
    }
}
