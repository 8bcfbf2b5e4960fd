/*
 * Supplies an EnumReference for an XML attribute value, but only inside files that CubaWindows
 * recognises as window descriptors; everywhere else it adds no references.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class EnumReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The provider must be registered only for attribute values; any other element type makes
        // this cast throw.
        XmlAttributeValue fqn = (XmlAttributeValue) element;

        if (!CubaWindows.isWindowDescriptor(element.getContainingFile()))
            return PsiReference.EMPTY_ARRAY;

        return new PsiReference[]{new EnumReference(fqn)};
    }
}
