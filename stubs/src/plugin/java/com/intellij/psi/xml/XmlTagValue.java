// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTagValue (XML PSI, not in kotlin-compiler):
// the text content of a tag.
package com.intellij.psi.xml;

public interface XmlTagValue {

    String getText();

    String getTrimmedText();

    void setText(String value);

    /** Sets the text, escaping the characters that XML reserves. */
    void setEscapedText(String value);

    /** The elements of the body, text and sub-tags, in order. */
    XmlTagChild[] getChildren();

    /** The text elements of the body, in order. */
    XmlText[] getTextElements();
}
