// Stand-in for IntelliJ's com.intellij.patterns.XmlAttributeValuePattern (XML patterns, not in kotlin-compiler): matches attribute values of XML.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlAttributeValue;

public class XmlAttributeValuePattern extends XmlElementPattern<XmlAttributeValue, XmlAttributeValuePattern> {
    public XmlAttributeValuePattern() {
        super(XmlAttributeValue.class);
    }
}
