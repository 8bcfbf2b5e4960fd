/*
 * Gives every attribute value in a view file a reference that resolves to the element itself
 * rather than to another element, but only outside dumb mode. It offers no completion variants.
 * Neither the attribute name nor the tag name is checked here.
 */
package com.telsaria.studio.intellij.reference.provider.view;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewNameReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof XmlAttributeValue && CubaViews.inViewFile(element) && !DumbService.isDumb(element.getProject())) {
            // The true argument makes the reference soft, so an unresolved value would not be
            // flagged as an error. Here resolve never returns null anyway.
            return new PsiReference[]{new PsiReferenceBase<PsiElement>(element, true) {
                @Nullable
                @Override
                public PsiElement resolve() {
                    // The view name resolves to its own attribute value
                    return element;
                }

                @NotNull
                @Override
                public Object[] getVariants() {
                    // An empty array means completion suggests nothing for this value.
                    return new Object[0];
                }
            }};
        }
        return PsiReference.EMPTY_ARRAY;
    }
}
