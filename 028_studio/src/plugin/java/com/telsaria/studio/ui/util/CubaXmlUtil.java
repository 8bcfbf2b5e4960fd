/*
 * Static helpers over IntelliJ XML PSI. They find a file's root tag, append child tags, set or
 * remove attributes, find a tag's name token, and collect matching descendants through
 * FindElementsVisitor.
 */
package com.telsaria.studio.ui.util;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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

import org.jetbrains.annotations.NotNull;

public class CubaXmlUtil {
    @Nullable
    public static XmlTag getFileRootTag(XmlTag tag) {
        PsiFile file = tag.getContainingFile();
        if (!(file instanceof XmlFile)) return null;
        return ((XmlFile) file).getRootTag();
    }

    public static XmlTag addSubTag(XmlTag parent, String namespace, String qname) {
        XmlTag childTag = parent.createChildTag(qname, namespace, null, false);
        return parent.addSubTag(childTag, false);
    }

    public static XmlTag addSubTag( XmlTag parent, String qname) {
        XmlTag childTag = parent.createChildTag(qname, null, null, false);
        return parent.addSubTag(childTag, false);
    }

    public static XmlAttribute setAttribute(XmlTag tag, String name, String value, boolean before) {
        XmlAttribute result = tag.getAttribute(name);
        // A null value means remove: an existing attribute is deleted and null is returned, and a
        // missing attribute stays missing. A non-null value updates the attribute in place and
        // returns that same attribute.
        if (result != null) {
            if (value == null)
                result.delete();
            else
                result.setValue(value);
            return value == null ? null : result;
        }
        if (value == null) {
            return null;
        }
        // A new attribute goes first when before is set and the tag already has attributes;
        // otherwise it is appended.
        result = XmlElementFactory.getInstance(tag.getProject()).createAttribute(name, value, tag);
        XmlAttribute[] attributes = tag.getAttributes();
        PsiElement add;
        if (before && attributes.length != 0) {
            add = tag.addBefore(result, attributes[0]);
        } else {
            add = tag.add(result);
        }
        // The add call may return an element other than the attribute, so the loop walks forward
        // through siblings until it reaches an XmlAttribute.
        while (!(add instanceof XmlAttribute)) {
            add = add.getNextSibling();
        }
        result = (XmlAttribute)add;
        return result;
    }

    public static @NotNull PsiElement getXmlNameTokenOfTag(@NotNull XmlTag tag, @NotNull PsiElement defaultElement) {
        // Returns the first direct child that is an XML_NAME token, which is the tag's name, or
        // defaultElement when there is none.
        for (PsiElement child : tag.getChildren()) {
            if (child instanceof XmlToken && ((XmlToken)child).getTokenType() == XmlTokenType.XML_NAME) {
                return child;
            }
        }

        return defaultElement;
    }

    public static <T extends XmlElement> List<T> findElements(XmlTag tag, ElementPattern<T> pattern){
        ArrayList<T> result = new ArrayList<>();
        // The visitor walks the tag itself and all its descendants, appending matches in visit
        // order.
        tag.accept(new FindElementsVisitor(pattern, result));
        return result;
    }

    public static void main(String[] args) {

    }
}
