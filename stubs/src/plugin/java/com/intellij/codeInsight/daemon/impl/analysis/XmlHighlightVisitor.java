// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor (XML plug-in, not in kotlin-compiler): whether a tag is to be validated (any valid tag here: no schema checks run).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.psi.xml.XmlTag;

public class XmlHighlightVisitor {
    public static boolean shouldBeValidated(XmlTag tag) {
        return tag != null && tag.isValid();
    }
}
