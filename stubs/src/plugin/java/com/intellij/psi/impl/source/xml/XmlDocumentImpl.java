// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlDocumentImpl (XML PSI, not in
// kotlin-compiler): the content of an XML file, with its root tag.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;

public class XmlDocumentImpl extends XmlElementImpl implements XmlDocument {

    public XmlDocumentImpl() {
        super(XmlElementType.XML_DOCUMENT);
    }

    @Override
    public XmlTag getRootTag() {
        return (XmlTag) findPsiChildByType(XmlElementType.XML_TAG);
    }
}
