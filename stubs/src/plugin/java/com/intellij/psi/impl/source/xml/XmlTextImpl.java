// Stand-in for IntelliJ's com.intellij.psi.impl.source.xml.XmlTextImpl (XML PSI, not in
// kotlin-compiler): a tag's text run as a language-injection host, with its tag and the range
// inside a CDATA section.
package com.intellij.psi.impl.source.xml;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

public abstract class XmlTextImpl implements XmlText, PsiLanguageInjectionHost {

    /** The tag whose body holds this text. */
    public abstract XmlTag getParentTag();

    /** The range of the text inside its CDATA markers (the whole text when there are none), relative to this element. */
    public TextRange getCDATAInterior() {
        String text = getText();
        int start = text.indexOf("<![CDATA[");
        int end = text.lastIndexOf("]]>");
        if (start < 0 || end < start) {
            return new TextRange(0, text.length());
        }
        return new TextRange(start + "<![CDATA[".length(), end);
    }
}
