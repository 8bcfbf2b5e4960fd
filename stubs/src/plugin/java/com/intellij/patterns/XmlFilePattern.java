// Stand-in for IntelliJ's com.intellij.patterns.XmlFilePattern (XML patterns, not in kotlin-compiler): matches XML files; Capture is what XmlPatterns.xmlFile() starts.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlFile;

public class XmlFilePattern<Self extends XmlFilePattern<Self>> extends PsiElementPattern<XmlFile, Self> {
    protected XmlFilePattern() {
        super(XmlFile.class);
    }

    public static class Capture extends XmlFilePattern<Capture> {
    }
}
