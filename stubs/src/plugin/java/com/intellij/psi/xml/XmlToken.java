// Stand-in for IntelliJ's com.intellij.psi.xml.XmlToken (XML PSI, not in kotlin-compiler): a leaf
// of the XML PSI (a tag name, a bracket, ...) with its token type.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlToken extends XmlElement {
    IElementType getTokenType();
}
