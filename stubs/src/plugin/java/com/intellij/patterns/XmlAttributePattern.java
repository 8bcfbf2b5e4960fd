// Stand-in for IntelliJ's com.intellij.patterns.XmlAttributePattern (XML patterns, not in kotlin-compiler): matches XML attributes, by name when XmlPatterns.xmlAttribute is given one.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlAttribute;

public class XmlAttributePattern extends XmlElementPattern<XmlAttribute, XmlAttributePattern> {
    public XmlAttributePattern() {
        super(XmlAttribute.class);
    }
}
