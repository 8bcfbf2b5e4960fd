/*
 * Static helpers for editing PSI XML trees: finding a tag's file root tag, appending child tags,
 * and creating, updating or removing attributes, where a null value means removal.
 */
package com.telsaria.studio.ui.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import javax.annotation.Nullable;

public class CubaXmlUtil {

    /**
     * Returns null when the tag's containing file is not an XmlFile.
     */
    @Nullable
    public static XmlTag getFileRootTag(XmlTag xmlTag) {
        PsiFile containingFile = xmlTag.getContainingFile();
        if (!(containingFile instanceof XmlFile))
            return null;

        return ((XmlFile) containingFile).getRootTag();
    }

    public static XmlTag addSubTag(XmlTag self, String namespace, String name) {
        // Creates the child in the given namespace with no body text, then appends it and returns
        // what addSubTag reports as inserted.
        XmlTag tag = self.createChildTag(name, namespace, null, false);
        return self.addSubTag(tag, false);
    }

    public static XmlTag addSubTag(XmlTag self, String name) {
        return addSubTag(self, null, name);
    }

    /**
     * A null value deletes an existing attribute and returns null; otherwise an existing attribute
     * is updated in place, or a new one is inserted.
     */
    public static XmlAttribute setAttribute(XmlTag tag, String attributeName, String attributeValue, boolean placeFirst) {
        XmlAttribute attr = tag.getAttribute(attributeName);
        if (attr != null) {
            if (attributeValue == null) {
                attr.delete();
                return null;
            } else {
                attr.setValue(attributeValue);
                return attr;
            }
        } else {
            if (attributeValue == null) {
                return null;
            } else {
                XmlAttribute newAttr = XmlElementFactory.getInstance(tag.getProject()).createAttribute(attributeName, attributeValue, tag);
                XmlAttribute[] attributes = tag.getAttributes();
                PsiElement after = null;
                // With no existing attributes there is no first one to insert before, so the new
                // attribute is appended instead.
                if (placeFirst && attributes.length != 0) {
                    after = tag.addBefore(newAttr, attributes[0]);
                } else {
                    after = tag.add(newAttr);
                }
                // the inserted element may be preceded by whitespace; skip to the attribute itself
                while (!(after instanceof XmlAttribute)) {
                    after = after.getNextSibling();
                }
                return (XmlAttribute) after;
            }
        }
    }
}
