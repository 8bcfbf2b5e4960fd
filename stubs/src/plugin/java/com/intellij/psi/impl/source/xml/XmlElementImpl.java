// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlElementImpl (XML PSI, not in kotlin-compiler):
// the base of the host's XML PSI elements, each its own tree node; also the element of a processing
// instruction or a document type.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

public class XmlElementImpl extends CompositePsiElement implements XmlElement {

    public XmlElementImpl(IElementType type) {
        super(type);
    }

    /** The child nodes of the type, in order. */
    protected List<ASTNode> childNodes(IElementType type) {
        List<ASTNode> nodes = new ArrayList<>();
        for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == type) {
                nodes.add(child);
            }
        }
        return nodes;
    }

    /** A tag parsed from the text in a dummy XML file, for its nodes to be copied into this element's tree. */
    protected XmlTagImpl parseTag(String text) {
        XmlTag tag = XmlElementFactory.getInstance(getProject()).createTagFromText(text);
        return (XmlTagImpl) tag;
    }
}
