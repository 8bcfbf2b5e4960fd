// Stand-in for IntelliJ's XML text pattern (XmlPatterns.xmlText(); XML patterns, not in kotlin-compiler): matches XML text elements.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlText;

public class XmlTextPattern extends XmlElementPattern<XmlText, XmlTextPattern> {
    public XmlTextPattern() {
        super(XmlText.class);
    }
}
