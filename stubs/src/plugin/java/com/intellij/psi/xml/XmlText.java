// Stand-in for IntelliJ's com.intellij.psi.xml.XmlText (XML PSI, not in kotlin-compiler): a run of
// text in a tag's body.
package com.intellij.psi.xml;

public interface XmlText extends XmlTagChild {
    /** The text as it reads: entities decoded, CDATA markers left out. */
    String getValue();
}
