/*
 * Makes every attribute value in a file that CubaViews.inViewFile accepts a soft reference to
 * itself, with no check on tag or attribute name.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewNameReferenceProvider extends SPsiReferenceProvider {
    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element,
                                                      @NotNull ProcessingContext context) {
        if (!(element instanceof XmlAttributeValue) || !(CubaViews.inViewFile(element))) {
            return PsiReference.EMPTY_ARRAY;
        }

       // The true argument marks the reference soft, and resolve returns the attribute value
       // element itself, making the value its own target.
       return new PsiReference[]{new PsiReferenceBase<PsiElement>(element, true) {
            @Nullable
            @Override
            public PsiElement resolve() {
                return element;
            }

            @NotNull
            @Override
            public Object[] getVariants() {
                // An empty variants array means the reference offers no completion suggestions.
                return new Object[0];
            }
        }};
    }
}
