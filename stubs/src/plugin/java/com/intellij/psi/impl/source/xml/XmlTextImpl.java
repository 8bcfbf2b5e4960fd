// Stand-in for IntelliJ's com.intellij.psi.impl.source.xml.XmlTextImpl (XML PSI, not in
// kotlin-compiler): a tag's text run (words, references, CDATA sections) as a language-injection
// host, with its tag and the range inside a CDATA section.
package com.intellij.psi.impl.source.xml;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import org.apache.commons.lang.StringEscapeUtils;

public class XmlTextImpl extends XmlElementImpl implements XmlText, PsiLanguageInjectionHost {

    public XmlTextImpl() {
        super(XmlElementType.XML_TEXT);
    }

    /** The tag whose body holds this text. */
    public XmlTag getParentTag() {
        PsiElement parent = getParent();
        return parent instanceof XmlTag ? (XmlTag) parent : null;
    }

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

    @Override
    public String getValue() {
        String text = getText();
        return text.contains("<![CDATA[") ? getCDATAInterior().substring(text) : StringEscapeUtils.unescapeXml(text);
    }

    @Override
    public boolean isValidHost() {
        return true;
    }

    /** Puts the XML text in place of this text run's. */
    @Override
    public PsiLanguageInjectionHost updateText(String text) {
        XmlTagImpl tag = parseTag("<a>" + text + "</a>");
        XmlText[] parsed = tag.getValue().getTextElements();
        if (parsed.length == 0) {
            removeRange(getFirstChildNode(), null);
        } else {
            replaceAllChildrenToChildrenOf(parsed[0].getNode());
        }
        return this;
    }

    @Override
    public LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper() {
        return LiteralTextEscaper.createSimple(this);
    }
}
