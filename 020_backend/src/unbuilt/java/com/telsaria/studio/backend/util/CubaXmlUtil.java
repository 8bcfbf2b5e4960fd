/*
 * Static helpers that read and edit XML PSI trees. They find a tag's file root tag, attach new
 * child tags, add, update or delete attributes, and locate a tag's name token. They also collect
 * descendants that match a pattern and escape text for XML. The methods share no state; findFirst
 * builds on findElements, and the editing methods change the tree in place.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.XmlElementFactory;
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

/**
 * XML utilities.
 *
 */
public class CubaXmlUtil {

    @Nullable
    public static XmlTag getFileRootTag(XmlTag tag) {
        PsiFile file = tag.getContainingFile();
        // Returns null when the containing file is not an XmlFile.
        return file instanceof XmlFile ? ((XmlFile) file).getRootTag() : null;
    }

    public static XmlTag addSubTag(XmlTag parent, String namespacePrefix, String name) {
        // createChildTag builds a tag with no body, and passing false to addSubTag appends it
        // after the existing children instead of placing it first; the tag returned is the one now
        // in the tree.
        return parent.addSubTag(parent.createChildTag(name, namespacePrefix, null, false), false);
    }

    /**
     * Same as the overload above, but the child tag gets no namespace prefix.
     */
    public static XmlTag addSubTag(XmlTag parent, String name) {
        return parent.addSubTag(parent.createChildTag(name, null, null, false), false);
    }

    /**
     * Add or delete attribute.
     *
     * @param tag    parent tag
     * @param name   attribute name
     * @param value  attribute value. If value is null attribute will be deleted.
     * @param sorted whether to save sorted order of attributes
     * @return added attribute
     */
    public static XmlAttribute setAttribute(XmlTag tag, String name, String value, boolean sorted) {
        // There are three outcomes. An existing attribute with a null value is deleted and null is
        // returned. An existing attribute with a value is updated in place. A missing attribute
        // with a null value changes nothing and returns null.
        XmlAttribute attribute = tag.getAttribute(name);
        if (attribute != null) {
            if (value == null) {
                attribute.delete();
                return null;
            } else {
                attribute.setValue(value);
                return attribute;
            }
        }

        if (value == null) {
            return null;
        }

        // The factory builds a detached attribute; only what add or addBefore inserts below
        // belongs to the tag.
        XmlAttribute newAttr = XmlElementFactory.getInstance(tag.getProject()).createAttribute(name, value, tag);
        XmlAttribute[] attributes = tag.getAttributes();
        PsiElement added;
        // When sorted is set and the tag already has attributes, the new one is inserted before
        // the first, so it becomes first; otherwise it is appended after the last.
        if (sorted && attributes.length != 0) {
            added = tag.addBefore(newAttr, attributes[0]);
        } else {
            added = tag.add(newAttr);
        }

        // The element returned by the insert may not be the attribute itself, so siblings are
        // walked forward until an XmlAttribute is reached, and that one is returned.
        PsiElement element = added;

        while (!(element instanceof XmlAttribute)) {
            element = element.getNextSibling();
        }

        return (XmlAttribute) element;
    }

    @NotNull
    public static PsiElement getXmlNameTokenOfTag(@NotNull XmlTag tag, @NotNull PsiElement defaultElement) {
        // Only direct children are scanned, so the first XML_NAME token found is the opening tag's
        // own name and names of nested tags are never reached.
        for (PsiElement child : tag.getChildren()) {
            if (child instanceof XmlToken && ((XmlToken) child).getTokenType() == XmlTokenType.XML_NAME) {
                return child;
            }
        }

        return defaultElement;
    }

    public static <T extends XmlElement> List<T> findElements(XmlTag root, ElementPattern<T> pattern) {
        List<T> foundElements = new ArrayList<>();
        // The visitor sees the root and then every descendant depth-first. Matching happens before
        // super.visitElement descends, so results come in document order and the root itself can
        // be a result. The unchecked cast relies on pattern.accepts admitting only T.
        root.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                //noinspection unchecked
                if (element instanceof XmlElement && pattern.accepts(element)) {
                    foundElements.add((T) element);
                }

                super.visitElement(element);
            }
        });

        return foundElements;
    }

    public static <T extends XmlElement> T findFirst(XmlTag root, ElementPattern<T> pattern) {
        // The whole tree is still collected before the first match is taken; no match gives null.
        List<T> elements = findElements(root, pattern);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * @param xmlAttrValue   XML attr or text value
     * @return escaped value that can be written directly to XML
     */
    @Contract(value = "null -> null; !null -> !null", pure = true)
    public static String escape(@Nullable String xmlAttrValue) {
        // Null passes through unchanged, as the contract states.
        return xmlAttrValue != null
                ? StringUtil.escapeXmlEntities(xmlAttrValue)
                : null;
    }

}
