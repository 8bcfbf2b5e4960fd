/*
 * Turns the value of six specific tag and attribute pairs into file or package references built by
 * FileOrPackageReference.divideReferences; any other attribute value gets none. Matching goes by
 * the exact tag name together with the attribute's own name, as checked in tagAttribute.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.FileOrPackageReference;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class FileIncludeReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element,
                                                      @NotNull ProcessingContext context) {

        XmlAttributeValue attributeValue = (XmlAttributeValue) element;
        String text = attributeValue.getValue();

        // For example, file on an include tag or src on an iframe or frame tag matches. src on an
        // include tag does not, because both names must belong to the same pair.
        if (!tagAttribute(attributeValue, "include", "file")
                && !tagAttribute(attributeValue, "screen", "template")
                && !tagAttribute(attributeValue, "iframe", "src")
                && !tagAttribute(attributeValue, "frame", "src")
                && !tagAttribute(attributeValue, "deployViews", "name")
                && !tagAttribute(attributeValue, "window", "extends")) {
            return PsiReference.EMPTY_ARRAY;
        }

        return FileOrPackageReference
                .divideReferences(text, attributeValue, 1, false)
                .toArray(new PsiReference[0]);
    }

    /**
     * True only when the value's parent is an XmlAttribute named attributeName and its containing
     * tag is named tagName. Names are compared case-sensitively with equals.
     */
    private boolean tagAttribute(XmlAttributeValue attributeValue, String tagName, String attributeName) {
        PsiElement attrElement = attributeValue.getParent();
        if (!(attrElement instanceof XmlAttribute)) {
            return false;
        }

        if (!attributeName.equals(((XmlAttribute) attrElement).getName())) {
            return false;
        }

        XmlTag tag = XmlHelper.getContainingTag(attributeValue);
        if (tag == null || !tagName.equals(tag.getName())) {
            return false;
        }

        return true;
    }
}
