// Stand-in for IntelliJ's com.intellij.psi.xml.XmlTagChild (XML PSI, not in kotlin-compiler): an
// element of a tag's body (text or a sub-tag).
package com.intellij.psi.xml;

public interface XmlTagChild extends XmlElement {

    /** The tag whose body holds this element. */
    XmlTag getParentTag();
}
