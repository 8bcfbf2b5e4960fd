/*
 * Static helpers that edit XML PSI trees: finding the root tag of a tag's file, appending child
 * tags, setting or removing attributes, and finding a tag's name token. They change the PSI
 * directly, so callers need whatever write context the platform requires for such edits.
 */
package com.telsaria.studio.ui.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class CubaXmlUtil {

    @Nullable
    public static XmlTag getFileRootTag(XmlTag psiElement) {
        PsiFile psiFile = psiElement.getContainingFile();
        return psiFile instanceof XmlFile ? ((XmlFile) psiFile).getRootTag() : null;
    }

    /**
     * Returns what parent.addSubTag returns, not the tag built on the line before.
     */
    public static XmlTag addSubTag(XmlTag parent, String namespace, String localName) {
        XmlTag tag = parent.createChildTag(localName, namespace, null, false);
        return parent.addSubTag(tag, false);
    }

    /**
     * Same as the namespaced overload, but with a null namespace.
     */
    public static XmlTag addSubTag(XmlTag parent, String localName) {
        XmlTag tag = parent.createChildTag(localName, null, null, false);
        return parent.addSubTag(tag, false);
    }

    /**
     * A null value deletes an existing attribute and returns null. An existing attribute is
     * updated in place. A new one goes first when top is set, otherwise last.
     */
    public static XmlAttribute setAttribute(XmlTag xmlTag, String name, String value, boolean top) {
        XmlAttribute attribute = xmlTag.getAttribute(name);
        if (attribute != null) {
            if (value == null) {
                attribute.delete();
                return null;
            }
            attribute.setValue(value);
            return attribute;
        }
        if (value == null) {
            return null;
        }
        XmlAttribute xmlAttribute = XmlElementFactory.getInstance(xmlTag.getProject()).createAttribute(name, value, xmlTag);
        XmlAttribute[] attributes = xmlTag.getAttributes();
        PsiElement result;
        // When top is requested but the tag has no attributes, the attribute is appended normally.
        if (top && attributes.length != 0) {
            result = xmlTag.addBefore(xmlAttribute, attributes[0]);
        } else {
            result = xmlTag.add(xmlAttribute);
        }
        // Whatever element the insert returns, its following siblings are walked until the first
        // XmlAttribute, and that attribute is returned.
        while (!(result instanceof XmlAttribute)) {
            result = result.getNextSibling();
        }
        return (XmlAttribute) result;
    }

    /**
     * Returns the first direct child token of type XML_NAME, which is the name in the opening tag,
     * or defaultElement when there is none.
     */
    public static @NotNull PsiElement getXmlNameTokenOfTag(@NotNull XmlTag xmlTag, @NotNull PsiElement defaultElement) {
        for (PsiElement xmlTagChild : xmlTag.getChildren()) {
            if (xmlTagChild instanceof XmlToken
                    && ((XmlToken) xmlTagChild).getTokenType() == XmlTokenType.XML_NAME) {

                return xmlTagChild;
            }
        }
        return defaultElement;
    }
}
