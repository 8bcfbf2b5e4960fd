package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

/**
 * A reference provider that gives no references outside Cuba projects; subclasses give theirs in
 * doGetReferencesByElement (the PSI counterpart of SUastReferenceProvider).
 */
public abstract class SPsiReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public final PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (!CubaConstants.isCubaProject(element)) {
            return PsiReference.EMPTY_ARRAY;
        }
        return doGetReferencesByElement(element, context);
    }

    @NotNull
    protected abstract PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context);
}
