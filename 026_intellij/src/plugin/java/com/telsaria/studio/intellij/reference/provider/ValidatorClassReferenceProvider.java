/*
 * Supplies references for XML attribute values in window descriptors. Any attribute value whose
 * enclosing tag is named validator gets one ValidatorClassReference built from its text, and every
 * other element gets an empty array.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ValidatorClassReferenceProvider extends SPsiReferenceProvider {
    @Override
    @NotNull
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Both the element type and the window-descriptor check must pass before the cast below.
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            XmlAttributeValue value = (XmlAttributeValue) element;
            XmlTag containingTag = XmlHelper.getContainingTag(value);
            // A value with no enclosing tag cannot be matched to a tag name, so it gets no
            // reference.
            if (containingTag == null) {
                return PsiReference.EMPTY_ARRAY;
            }
            String valueText = value.getValue();
            // Only the tag name is checked, so every attribute value on a validator tag receives a
            // reference, whatever the attribute is called.
            if ("validator".equals(containingTag.getName())) {
                return new PsiReference[]{new ValidatorClassReference(valueText, value)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}
