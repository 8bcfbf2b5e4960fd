// Stand-in for IntelliJ's com.intellij.xml.util.XmlUtil (XML support, not in kotlin-compiler):
// escaping of XML text, the walk over the tags of an XML element and a tag's XML file, a tag's
// descriptor, a child token of a type, as the callers need.
package com.intellij.xml.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.xml.XmlElementDescriptor;

public class XmlUtil {

    /** The text with the characters that XML reserves written as entities. */
    public static String escape(String text) {
        return StringUtil.escapeXmlEntities(text);
    }

    /** The text with the predefined XML entities turned back into their characters. */
    public static String unescape(String text) {
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** See {@link XmlPsiUtil#processXmlElements}; a deep walk gives each tag's attribute values too, as the IDE's does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean processXmlElements(XmlElement element, PsiElementProcessor processor, boolean deep) {
        return XmlPsiUtil.processXmlElements(element, !deep ? processor : tag -> processor.execute(tag)
                && java.util.Arrays.stream(((XmlTag) tag).getAttributes()).map(XmlAttribute::getValueElement)
                .allMatch(value -> value == null || processor.execute(value)), deep);
    }

    /** Gives the processor the sub-tags of the tag (with deep, theirs too); see {@link XmlPsiUtil#processXmlElements}. */
    @SuppressWarnings("rawtypes")
    public static boolean processXmlElementChildren(XmlTag tag, PsiElementProcessor processor, boolean deep) {
        return XmlPsiUtil.processXmlElements(tag, processor, deep);
    }

    /** The descriptor the tag's schema context gives it: here the tag's own descriptor (null without a schema). */
    public static XmlElementDescriptor getDescriptorFromContext(XmlTag tag) {
        return tag.getDescriptor();
    }

    /**
     * Whether the attribute belongs to a template framework (the IDE's framework plug-ins tell); none
     * is installed on this host, so no attribute does.
     */
    public static boolean attributeFromTemplateFramework(String name, XmlTag tag) {
        return false;
    }

    /** The XML file holding the element, or null when it lies in no XML file. */
    public static XmlFile getContainingFile(XmlElement element) {
        PsiFile file = element == null ? null : element.getContainingFile();
        return file instanceof XmlFile ? (XmlFile) file : null;
    }

    /** The element's first child that is a token of the type (a tag's name token), or null. */
    public static XmlToken getTokenOfType(PsiElement element, IElementType type) {
        if (element == null) {
            return null;
        }
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof XmlToken && ((XmlToken) child).getTokenType() == type) {
                return (XmlToken) child;
            }
        }
        return null;
    }
}
