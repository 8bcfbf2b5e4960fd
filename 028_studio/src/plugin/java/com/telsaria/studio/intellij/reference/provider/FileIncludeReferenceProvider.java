/*
 * Turns path values on six fixed tag/attribute pairs into references built by
 * FileOrPackageReference.divideReferences. The pairs are include@file, screen@template,
 * iframe@src, frame@src, deployViews@name and window@extends. tagAttribute checks that the value
 * sits directly in an attribute with the expected name and that its containing tag has the
 * expected name. Any other value, or a null value, yields the empty array.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.FileOrPackageReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FileIncludeReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Precondition: element must be an XmlAttributeValue, because any other element makes this
        // cast throw ClassCastException.
        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;
        String path = xmlAttributeValue.getValue();
        if (path == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        // Tag and attribute must match as a pair, so src on a screen tag or file on an iframe tag
        // gets no references.
        if (tagAttribute(xmlAttributeValue, "include", "file")
                || tagAttribute(xmlAttributeValue, "screen", "template")
                || tagAttribute(xmlAttributeValue, "iframe", "src")
                || tagAttribute(xmlAttributeValue, "frame", "src")
                || tagAttribute(xmlAttributeValue, "deployViews", "name")
                || tagAttribute(xmlAttributeValue, "window", "extends")) {
            List<PsiReference> refs = FileOrPackageReference.divideReferences(path, xmlAttributeValue, 1, false);
            // The list is copied into an array of exactly its size.
            return refs.toArray(new PsiReference[refs.size()]);

        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

    private boolean tagAttribute(XmlAttributeValue element, String tagName, String attribute) {
        PsiElement parent = element.getParent();
        // The attribute name is read from the direct parent, so a value that is not nested
        // straight in an XmlAttribute fails the test at once.
        if (!(parent instanceof XmlAttribute)) {
            return false;
        }
        if (!attribute.equals(((XmlAttribute) parent).getName())) {
            return false;
        }
        // The tag name comparison is exact and case-sensitive, and a missing containing tag also
        // fails the match.
        XmlTag parentTag = XmlHelper.getContainingTag(element);
        if (parentTag == null || !tagName.equals(parentTag.getName())) {
            return false;
        }
        return true;
    }
}
