// Stand-in for IntelliJ's com.intellij.psi.xml.XmlElementType (XML PSI, not in kotlin-compiler):
// the composite element types of the XML PSI that the callers build or compare with, and those the
// host's XML parser builds; each type's node is its PSI element.
package com.intellij.psi.xml;

import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;
import com.intellij.psi.impl.source.xml.XmlAttributeValueImpl;
import com.intellij.psi.impl.source.xml.XmlCommentImpl;
import com.intellij.psi.impl.source.xml.XmlCompositeElementType;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.impl.source.xml.XmlElementImpl;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.impl.source.xml.XmlTextImpl;
import com.intellij.psi.tree.IElementType;

public interface XmlElementType {
    /** A run of text in a tag's body. */
    IElementType XML_TEXT = new XmlCompositeElementType("XML_TEXT", type -> new XmlTextImpl());

    /** A CDATA section (inside a text run). */
    IElementType XML_CDATA = new XmlCompositeElementType("XML_CDATA", type -> new CompositePsiElement(type) {
    });

    /** The content of an XML file: prolog, root tag and what stands around them. */
    IElementType XML_DOCUMENT = new XmlCompositeElementType("XML_DOCUMENT", type -> new XmlDocumentImpl());

    IElementType XML_TAG = new XmlCompositeElementType("XML_TAG", type -> new XmlTagImpl());

    IElementType XML_ATTRIBUTE = new XmlCompositeElementType("XML_ATTRIBUTE", type -> new XmlAttributeImpl());

    /** An attribute's value with its quotes. */
    IElementType XML_ATTRIBUTE_VALUE = new XmlCompositeElementType("XML_ATTRIBUTE_VALUE", type -> new XmlAttributeValueImpl());

    IElementType XML_COMMENT = new XmlCompositeElementType("XML_COMMENT", type -> new XmlCommentImpl());

    /** A processing instruction, the XML declaration included. */
    IElementType XML_PROCESSING_INSTRUCTION = new XmlCompositeElementType("XML_PROCESSING_INSTRUCTION", XmlElementImpl::new);

    IElementType XML_DOCTYPE = new XmlCompositeElementType("XML_DOCTYPE", XmlElementImpl::new);
}
