/*
 * Helpers over IntelliJ's XML PSI. They find a tag's file root, add child tags, set or remove
 * attributes, and locate a tag's name token. They also collect descendants that match a pattern,
 * and escape or unescape XML entities in strings, passing null through. The methods share no
 * state, and the ones that add or delete elements change the PSI tree in place.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class CubaXmlUtil {

    @Nullable
    public static XmlTag getFileRootTag(XmlTag tag) {
        PsiFile file = tag.getContainingFile();
        if (!(file instanceof XmlFile)) {
            return null;
        }

        XmlFile xmlFile = (XmlFile) file;
        return xmlFile.getRootTag();
    }

    public static XmlTag addSubTag(XmlTag owner, String namespace, String name) {
        // The null body gives an empty tag, and false means the namespace is not enforced on the
        // new tag.
        XmlTag createdSubTag = owner.createChildTag(name, namespace, null, false);
        return owner.addSubTag(createdSubTag, false);
    }

    public static XmlTag addSubTag(XmlTag owner, String name) {
        XmlTag createdSubTag = owner.createChildTag(name, null, null, false);
        return owner.addSubTag(createdSubTag, false);
    }

    /**
     * A null value removes an existing attribute, or does nothing if the attribute is missing.
     * Both cases return null. Otherwise the existing attribute is updated in place, or a new one
     * is created and added. With first set, the new attribute goes before the tag's current first
     * attribute; otherwise it is appended.
     */
    public static XmlAttribute setAttribute(XmlTag tag, String attributeName, String value, boolean first) {
        XmlAttribute xmlAttribute;

        XmlAttribute matchedAttr = tag.getAttribute(attributeName);
        if (matchedAttr != null) {
            if (value == null) {
                matchedAttr.delete();
                return null;
            }
            matchedAttr.setValue(value);
            xmlAttribute = matchedAttr;
        } else {
            if (value == null) {
                return null;
            }
            XmlElementFactory elementFactory = XmlElementFactory.getInstance(tag.getProject());
            XmlAttribute attribute = elementFactory.createAttribute(attributeName, value, tag);

            XmlAttribute[] attributes = tag.getAttributes();
            PsiElement addedAttr;
            // A tag with no attributes has no anchor, so it falls back to a plain add.
            if (first && attributes.length != 0) {
                XmlAttribute anchor = attributes[0];
                addedAttr = tag.addBefore(attribute, anchor);
            } else {
                addedAttr = tag.add(attribute);
            }
            // advance to the inserted attribute element
            while (!(addedAttr instanceof XmlAttribute)) {
                addedAttr = addedAttr.getNextSibling();
            }
            xmlAttribute = (XmlAttribute) addedAttr;
        }

        return xmlAttribute;
    }

    @NotNull
    public static PsiElement getXmlNameTokenOfTag(@NotNull XmlTag tag, @NotNull PsiElement defaultElement) {
        // Returns the first name token among the tag's direct children, or the given fallback when
        // there is none.
        for (PsiElement child : tag.getChildren()) {
            if (child instanceof XmlToken &&
                    ((XmlToken) child).getTokenType() == XmlTokenType.XML_NAME) {
                return child;
            }
        }

        return defaultElement;
    }

    public static <T extends XmlElement> List<T> findElements(XmlTag xmlTag, final ElementPattern<T> pattern) {
        final List<T> result = new ArrayList<>();
        xmlTag.accept(new XmlRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // The test runs on the root tag and on every descendant, including tokens and
                // text, so the pattern must reject elements that are not of type T before the
                // unchecked cast.
                if (pattern.accepts(element)) {
                    //noinspection unchecked
                    result.add((T) element);
                }
                // Calling the superclass method continues the descent into the element's children.
                super.visitElement(element);
            }
        });
        return result;
    }

    public static <T extends XmlElement> T findFirst(XmlTag xmlTag, final ElementPattern<T> pattern) {
        List<T> result = findElements(xmlTag, pattern);
        // Returns null when nothing matches. The whole tree is always walked, even though only the
        // first match in visit order is used.
        return result.isEmpty() ? null : result.get(0);
    }

    @Contract(pure = true, value = "null -> null; !null -> !null")
    public static String escape(@Nullable final String value) {
        // Converts the special XML characters to entity references; unescape below does the
        // reverse.
        return value != null ? StringUtil.escapeXmlEntities(value) : null;
    }

    @Contract(pure = true, value = "null -> null; !null -> !null")
    public static String unescape(@Nullable final String value) {
        return value != null ? StringUtil.unescapeXmlEntities(value) : null;
    }

}
