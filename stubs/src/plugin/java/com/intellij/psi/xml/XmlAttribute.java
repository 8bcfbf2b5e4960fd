// Stand-in for IntelliJ's com.intellij.psi.xml.XmlAttribute (XML PSI, not in kotlin-compiler).
package com.intellij.psi.xml;

import com.intellij.psi.PsiNamedElement;

public interface XmlAttribute extends XmlElement, PsiNamedElement {

    String getLocalName();

    String getNamespace();

    String getValue();

    void setValue(String value);

    /** The attribute's quoted value as PSI, or null when the attribute has no value. */
    XmlAttributeValue getValueElement();

    @Override
    XmlTag getParent();
}
