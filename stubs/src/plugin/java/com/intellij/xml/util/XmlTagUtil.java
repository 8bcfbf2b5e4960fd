// Stand-in for IntelliJ's com.intellij.xml.util.XmlTagUtil (XML support, not in kotlin-compiler):
// tag helpers that the callers use.
package com.intellij.xml.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;

public class XmlTagUtil {

    /** The text made safe to stand inline in a tag's body: the reserved characters as entities. */
    public static String getInlineQuote(String text) {
        return StringUtil.escapeXmlEntities(text);
    }

    /** The token of the tag's name in its start tag, or null when the tag has none. */
    public static XmlToken getStartTagNameElement(XmlTag tag) {
        String name = tag.getName();
        for (PsiElement child = tag.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof XmlToken && child.getText().equals(name)) {
                return (XmlToken) child;
            }
        }
        return null;
    }
}
