// Stand-in for IntelliJ's com.intellij.psi.xml.XmlAttributeValue (XML plug-in, not in kotlin-compiler): the value part of an XML attribute.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
    String getValue();
}
