// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlAttributeImpl (XML PSI, not in
// kotlin-compiler): an attribute of a start tag, name="value".
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

public class XmlAttributeImpl extends XmlElementImpl implements XmlAttribute {

    public XmlAttributeImpl() {
        super(XmlElementType.XML_ATTRIBUTE);
    }

    @Override
    public String getName() {
        ASTNode name = findChildByType(XmlTokenType.XML_NAME);
        return name == null ? "" : name.getText();
    }

    @Override
    public PsiElement setName(String name) {
        ASTNode old = findChildByType(XmlTokenType.XML_NAME);
        replaceChild(old, ASTFactory.leaf(XmlTokenType.XML_NAME, name));
        return this;
    }

    @Override
    public String getLocalName() {
        String name = getName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** An unprefixed attribute is in no namespace (""); a prefixed one in the namespace its tag binds the prefix to. */
    @Override
    public String getNamespace() {
        String name = getName();
        int colon = name.indexOf(':');
        XmlTag tag = getParent();
        return colon <= 0 || tag == null ? "" : ((XmlTagImpl) tag).getNamespaceByPrefix(name.substring(0, colon));
    }

    /** The value as written between the quotes; null without a value. */
    @Override
    public String getValue() {
        XmlAttributeValue value = getValueElement();
        return value == null ? null : value.getValue();
    }

    @Override
    public void setValue(String value) {
        XmlAttribute parsed = XmlElementFactory.getInstance(getProject()).createAttribute(getName(), value, this);
        replaceAllChildrenToChildrenOf(parsed.getNode());
    }

    @Override
    public XmlAttributeValue getValueElement() {
        return (XmlAttributeValue) findPsiChildByType(XmlElementType.XML_ATTRIBUTE_VALUE);
    }

    @Override
    public XmlTag getParent() {
        PsiElement parent = super.getParent();
        return parent instanceof XmlTag ? (XmlTag) parent : null;
    }
}
