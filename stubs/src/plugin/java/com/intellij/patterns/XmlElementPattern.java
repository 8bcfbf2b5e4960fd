// Stand-in for IntelliJ's com.intellij.patterns.XmlElementPattern (XML patterns, not in
// kotlin-compiler): the base of the patterns over XML PSI elements, on the core's PsiElementPattern;
// XmlTextPattern is the one XmlPatterns.xmlText() starts.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlText;

public abstract class XmlElementPattern<T extends XmlElement, Self extends XmlElementPattern<T, Self>>
        extends PsiElementPattern<T, Self> {

    protected XmlElementPattern(Class<T> aClass) {
        super(aClass);
    }

    public static class XmlTextPattern extends XmlElementPattern<XmlText, XmlTextPattern> {
        public XmlTextPattern() {
            super(XmlText.class);
        }
    }
}
