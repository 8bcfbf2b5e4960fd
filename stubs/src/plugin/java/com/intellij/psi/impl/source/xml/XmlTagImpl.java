// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlTagImpl (XML PSI, not in kotlin-compiler):
// an XML tag, "&lt;name attributes&gt;body&lt;/name&gt;" or "&lt;name attributes/&gt;", with its namespaces
// and the edits the plug-in makes (attributes, sub-tags, body), done on its tree nodes.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.xml.XmlElementDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class XmlTagImpl extends XmlElementImpl implements XmlTag, XmlTagChild {
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    public XmlTagImpl() {
        super(XmlElementType.XML_TAG);
    }

    @Override
    public String getName() {
        ASTNode name = findChildByType(XmlTokenType.XML_NAME);
        return name == null ? "" : name.getText();
    }

    /** Renames the start tag and the end tag. */
    @Override
    public PsiElement setName(String name) {
        for (ASTNode old : childNodes(XmlTokenType.XML_NAME)) {
            replaceChild(old, ASTFactory.leaf(XmlTokenType.XML_NAME, name));
        }
        return this;
    }

    @Override
    public String getNamespacePrefix() {
        String name = getName();
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    @Override
    public String getLocalName() {
        String name = getName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The namespace of the tag's prefix (or of the default one), as this tag and its ancestors declare it; "" for none. */
    @Override
    public String getNamespace() {
        return getNamespaceByPrefix(getNamespacePrefix());
    }

    String getNamespaceByPrefix(String prefix) {
        for (XmlTag tag = this; tag != null; tag = tag.getParentTag()) {
            String namespace = tag.getLocalNamespaceDeclarations().get(prefix);
            if (namespace != null) {
                return namespace;
            }
        }
        return "xml".equals(prefix) ? XML_NAMESPACE : "";
    }

    /** The prefix bound to the namespace here ("" for the default namespace), or null when none is. */
    private String getPrefixByNamespace(String namespace) {
        for (XmlTag tag = this; tag != null; tag = tag.getParentTag()) {
            for (Map.Entry<String, String> declaration : tag.getLocalNamespaceDeclarations().entrySet()) {
                if (declaration.getValue().equals(namespace)
                        && getNamespaceByPrefix(declaration.getKey()).equals(namespace)) {
                    return declaration.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getLocalNamespaceDeclarations() {
        Map<String, String> declarations = new LinkedHashMap<>();
        for (XmlAttribute attribute : getAttributes()) {
            String name = attribute.getName();
            if (name.equals("xmlns")) {
                declarations.put("", Objects.toString(attribute.getValue(), ""));
            } else if (name.startsWith("xmlns:")) {
                declarations.put(name.substring("xmlns:".length()), Objects.toString(attribute.getValue(), ""));
            }
        }
        return declarations;
    }

    @Override
    public XmlAttribute[] getAttributes() {
        List<ASTNode> nodes = childNodes(XmlElementType.XML_ATTRIBUTE);
        XmlAttribute[] attributes = new XmlAttribute[nodes.size()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = (XmlAttribute) nodes.get(i).getPsi();
        }
        return attributes;
    }

    @Override
    public XmlAttribute getAttribute(String qname) {
        for (XmlAttribute attribute : getAttributes()) {
            if (attribute.getName().equals(qname)) {
                return attribute;
            }
        }
        return null;
    }

    /** The attribute of the local name in the namespace ("" for an unprefixed one); with a null namespace, by its name. */
    @Override
    public XmlAttribute getAttribute(String name, String namespace) {
        if (namespace == null) {
            return getAttribute(name);
        }
        for (XmlAttribute attribute : getAttributes()) {
            if (attribute.getLocalName().equals(name) && attribute.getNamespace().equals(namespace)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String getAttributeValue(String qname) {
        XmlAttribute attribute = getAttribute(qname);
        return attribute == null ? null : attribute.getValue();
    }

    /** Sets the attribute's value, adding the attribute after the others when it is missing; a null value removes it. */
    @Override
    public XmlAttribute setAttribute(String qname, String value) {
        XmlAttribute attribute = getAttribute(qname);
        if (value == null) {
            if (attribute != null) {
                attribute.delete();
            }
            return null;
        }
        if (attribute != null) {
            attribute.setValue(value);
            return attribute;
        }
        XmlAttribute created = XmlElementFactory.getInstance(getProject()).createAttribute(qname, value, this);
        return (XmlAttribute) add(created);
    }

    @Override
    public XmlAttribute setAttribute(String name, String namespace, String value) {
        String prefix = namespace == null || namespace.isEmpty() ? null : getPrefixByNamespace(namespace);
        return setAttribute(prefix == null || prefix.isEmpty() ? name : prefix + ":" + name, value);
    }

    /**
     * A tag "&lt;localName&gt;bodyText&lt;/localName&gt;" (an empty-element tag without body text), not yet in
     * any file, named with the prefix this tag binds to the namespace, else declaring it.
     */
    @Override
    public XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep) {
        String qname = localName;
        String declaration = "";
        if (namespace != null && !namespace.isEmpty()) {
            String prefix = getPrefixByNamespace(namespace);
            if (prefix == null) {
                declaration = " xmlns=\"" + namespace + "\"";
            } else if (!prefix.isEmpty()) {
                qname = prefix + ":" + localName;
            }
        }
        String text = bodyText == null ? "<" + qname + declaration + "/>"
                : "<" + qname + declaration + ">" + bodyText + "</" + qname + ">";
        return XmlElementFactory.getInstance(getProject()).createTagFromText(text);
    }

    /** Adds a copy of the tag first or last in the body; answers the copy. */
    @Override
    public XmlTag addSubTag(XmlTag subTag, boolean first) {
        ASTNode copy = subTag.getNode().copyElement();
        ensureBody();
        addChild(copy, first ? findChildByType(XmlTokenType.XML_TAG_END).getTreeNext() : bodyEnd());
        return (XmlTag) copy.getPsi();
    }

    @Override
    public XmlTag[] getSubTags() {
        return tags(childNodes(XmlElementType.XML_TAG), null);
    }

    @Override
    public XmlTag[] findSubTags(String qname) {
        return tags(childNodes(XmlElementType.XML_TAG), tag -> tag.getName().equals(qname));
    }

    /** The sub-tags of the local name in the namespace; with a null namespace, those of the name. */
    @Override
    public XmlTag[] findSubTags(String localName, String namespace) {
        if (namespace == null) {
            return findSubTags(localName);
        }
        return tags(childNodes(XmlElementType.XML_TAG),
                tag -> tag.getLocalName().equals(localName) && tag.getNamespace().equals(namespace));
    }

    private static XmlTag[] tags(List<ASTNode> nodes, java.util.function.Predicate<XmlTag> filter) {
        List<XmlTag> tags = new ArrayList<>();
        for (ASTNode node : nodes) {
            XmlTag tag = (XmlTag) node.getPsi();
            if (filter == null || filter.test(tag)) {
                tags.add(tag);
            }
        }
        return tags.toArray(XmlTag.EMPTY);
    }

    @Override
    public XmlTag findFirstSubTag(String qname) {
        XmlTag[] tags = findSubTags(qname);
        return tags.length == 0 ? null : tags[0];
    }

    /** The body text of the first sub-tag of the name, as written; null when there is none. */
    @Override
    public String getSubTagText(String qname) {
        XmlTag tag = findFirstSubTag(qname);
        return tag == null ? null : tag.getValue().getText();
    }

    @Override
    public XmlTagValue getValue() {
        return new XmlTagValueImpl(this);
    }

    @Override
    public XmlTag getParentTag() {
        PsiElement parent = getParent();
        return parent instanceof XmlTag ? (XmlTag) parent : null;
    }

    @Override
    public boolean isEmpty() {
        return findChildByType(XmlTokenType.XML_EMPTY_ELEMENT_END) != null;
    }

    /** No schema describes tags on this host. */
    @Override
    public XmlElementDescriptor getDescriptor() {
        return null;
    }

    /** The nodes of the body, between the start tag's "&gt;" and the end tag's "&lt;/". */
    List<ASTNode> bodyNodes() {
        List<ASTNode> nodes = new ArrayList<>();
        ASTNode start = findChildByType(XmlTokenType.XML_TAG_END);
        if (start == null || isEmpty()) {
            return nodes;
        }
        ASTNode end = bodyEnd();
        for (ASTNode node = start.getTreeNext(); node != end; node = node.getTreeNext()) {
            nodes.add(node);
        }
        return nodes;
    }

    /** The end tag's "&lt;/", or null (the end) when the tag is not closed. */
    ASTNode bodyEnd() {
        return findChildByType(XmlTokenType.XML_END_TAG_START);
    }

    /** Turns "&lt;name/&gt;" into "&lt;name&gt;&lt;/name&gt;", so that the tag has a body. */
    void ensureBody() {
        ASTNode emptyEnd = findChildByType(XmlTokenType.XML_EMPTY_ELEMENT_END);
        if (emptyEnd == null) {
            return;
        }
        XmlTagImpl parsed = parseTag("<" + getName() + "></" + getName() + ">");
        for (ASTNode node = parsed.findChildByType(XmlTokenType.XML_TAG_END); node != null; node = node.getTreeNext()) {
            addChild(node.copyElement(), emptyEnd);
        }
        removeChild(emptyEnd);
    }

    /**
     * An attribute goes among the attributes (after the anchor attribute, before it, else after the
     * last one) with a space before it; a tag or text without an anchor goes at the end of the body.
     */
    @Override
    public TreeElement addInternal(TreeElement first, ASTNode last, ASTNode anchor, Boolean before) {
        IElementType type = first.getElementType();
        if (first == last && type == XmlElementType.XML_ATTRIBUTE) {
            if (anchor != null && anchor.getElementType() == XmlElementType.XML_ATTRIBUTE && !Boolean.FALSE.equals(before)) {
                addChild(first, anchor);
                addChild(ASTFactory.whitespace(" "), anchor);
            } else {
                ASTNode after = anchor != null && anchor.getElementType() == XmlElementType.XML_ATTRIBUTE ? anchor : null;
                if (after == null) {
                    List<ASTNode> attributes = childNodes(XmlElementType.XML_ATTRIBUTE);
                    after = attributes.isEmpty() ? findChildByType(XmlTokenType.XML_NAME) : attributes.get(attributes.size() - 1);
                }
                ASTNode next = after == null ? null : after.getTreeNext();
                addChild(ASTFactory.whitespace(" "), next);
                addChild(first, next);
            }
            return first;
        }
        if (first == last && anchor == null && (type == XmlElementType.XML_TAG || type == XmlElementType.XML_TEXT)) {
            ensureBody();
            addChild(first, bodyEnd());
            return first;
        }
        return super.addInternal(first, last, anchor, before);
    }

    /** An attribute goes with the space before it. */
    @Override
    public void deleteChildInternal(ASTNode child) {
        ASTNode previous = child.getTreePrev();
        if (child.getElementType() == XmlElementType.XML_ATTRIBUTE && previous != null
                && previous.getElementType() == TokenType.WHITE_SPACE) {
            removeRange(previous, child.getTreeNext());
        } else {
            super.deleteChildInternal(child);
        }
    }
}
