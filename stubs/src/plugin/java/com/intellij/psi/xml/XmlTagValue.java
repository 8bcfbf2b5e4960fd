// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTagValue (XML PSI, not in kotlin-compiler):
// the text content of a tag.
package com.intellij.psi.xml;

public interface XmlTagValue {

    String getText();

    String getTrimmedText();

    void setText(String value);
}
