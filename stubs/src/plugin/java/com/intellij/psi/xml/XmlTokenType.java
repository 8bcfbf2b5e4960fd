// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTokenType (XML PSI, not in kotlin-compiler): the
// token types of the XML lexer that the callers compare with.
package com.intellij.psi.xml;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface XmlTokenType {
    /** The "&lt;/" that opens an end tag. */
    IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", Language.ANY);

    /** The "&gt;" that closes a start tag. */
    IElementType XML_TAG_END = new IElementType("XML_TAG_END", Language.ANY);

    /** The name of a tag or an attribute. */
    IElementType XML_NAME = new IElementType("XML_NAME", Language.ANY);
}
