// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTokenType (XML PSI, not in kotlin-compiler): the
// token types of the XML lexer that the callers compare with, and the others of the host's XML lexer.
package com.intellij.psi.xml;

import com.intellij.psi.impl.source.xml.XmlTokenElementType;
import com.intellij.psi.tree.IElementType;

public interface XmlTokenType {
    /** The "&lt;/" that opens an end tag. */
    IElementType XML_END_TAG_START = new XmlTokenElementType("XML_END_TAG_START");

    /** The "&gt;" that closes a start tag. */
    IElementType XML_TAG_END = new XmlTokenElementType("XML_TAG_END");

    /** The name of a tag or an attribute. */
    IElementType XML_NAME = new XmlTokenElementType("XML_NAME");

    /** The "&lt;" that opens a start tag. */
    IElementType XML_START_TAG_START = new XmlTokenElementType("XML_START_TAG_START");

    /** The "/&gt;" that closes an empty-element tag. */
    IElementType XML_EMPTY_ELEMENT_END = new XmlTokenElementType("XML_EMPTY_ELEMENT_END");

    IElementType XML_EQ = new XmlTokenElementType("XML_EQ");

    IElementType XML_ATTRIBUTE_VALUE_START_DELIMITER = new XmlTokenElementType("XML_ATTRIBUTE_VALUE_START_DELIMITER");

    /** An attribute value's text between its quotes, as written. */
    IElementType XML_ATTRIBUTE_VALUE_TOKEN = new XmlTokenElementType("XML_ATTRIBUTE_VALUE_TOKEN");

    IElementType XML_ATTRIBUTE_VALUE_END_DELIMITER = new XmlTokenElementType("XML_ATTRIBUTE_VALUE_END_DELIMITER");

    /** A word of character data (a tag's text, a CDATA section's content). */
    IElementType XML_DATA_CHARACTERS = new XmlTokenElementType("XML_DATA_CHARACTERS");

    /** A reference to a named entity, "&amp;name;". */
    IElementType XML_ENTITY_REF_TOKEN = new XmlTokenElementType("XML_ENTITY_REF_TOKEN");

    /** A character reference, "&amp;#N;" or "&amp;#xN;". */
    IElementType XML_CHAR_ENTITY_REF = new XmlTokenElementType("XML_CHAR_ENTITY_REF");

    IElementType XML_COMMENT_START = new XmlTokenElementType("XML_COMMENT_START");

    IElementType XML_COMMENT_CHARACTERS = new XmlTokenElementType("XML_COMMENT_CHARACTERS");

    IElementType XML_COMMENT_END = new XmlTokenElementType("XML_COMMENT_END");

    IElementType XML_CDATA_START = new XmlTokenElementType("XML_CDATA_START");

    IElementType XML_CDATA_END = new XmlTokenElementType("XML_CDATA_END");

    /** The "&lt;?" that opens a processing instruction. */
    IElementType XML_PI_START = new XmlTokenElementType("XML_PI_START");

    /** A processing instruction's text after its target. */
    IElementType XML_PI_CONTENT = new XmlTokenElementType("XML_PI_CONTENT");

    IElementType XML_PI_END = new XmlTokenElementType("XML_PI_END");

    /** The "&lt;!DOCTYPE" (or any other "&lt;!") that opens a document type declaration. */
    IElementType XML_DOCTYPE_START = new XmlTokenElementType("XML_DOCTYPE_START");

    IElementType XML_DOCTYPE_CONTENT = new XmlTokenElementType("XML_DOCTYPE_CONTENT");

    IElementType XML_DOCTYPE_END = new XmlTokenElementType("XML_DOCTYPE_END");

    /** A character that stands where XML allows none (inside a tag). */
    IElementType XML_BAD_CHARACTER = new XmlTokenElementType("XML_BAD_CHARACTER");
}
