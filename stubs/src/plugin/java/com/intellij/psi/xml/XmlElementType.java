// Stand-in for IntelliJ's com.intellij.psi.xml.XmlElementType (XML PSI, not in kotlin-compiler):
// the composite element types of the XML PSI that the callers build or compare with.
package com.intellij.psi.xml;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface XmlElementType {
    /** A run of text in a tag's body. */
    IElementType XML_TEXT = new IElementType("XML_TEXT", Language.ANY);

    /** A CDATA section. */
    IElementType XML_CDATA = new IElementType("XML_CDATA", Language.ANY);
}
