// Stands in for IntelliJ's com.intellij.psi.impl.source.xml.XmlTokenImpl (XML PSI, not in kotlin-compiler):
// a leaf of the XML tree (XmlTokenType), its own PSI element.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlToken;

public class XmlTokenImpl extends LeafPsiElement implements XmlToken {

    public XmlTokenImpl(IElementType type, CharSequence text) {
        super(type, text);
    }

    @Override
    public IElementType getTokenType() {
        return getElementType();
    }

    @Override
    public String toString() {
        return "XmlToken:" + getElementType();
    }
}
