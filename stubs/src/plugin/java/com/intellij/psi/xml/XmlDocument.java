// Stand-in for IntelliJ's com.intellij.psi.xml.XmlDocument (XML PSI, not in kotlin-compiler).
package com.intellij.psi.xml;

public interface XmlDocument extends XmlElement {

    XmlTag getRootTag();
}
