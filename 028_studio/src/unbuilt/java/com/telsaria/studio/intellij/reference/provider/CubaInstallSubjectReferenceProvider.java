/*
 * Adds an install subject reference to an element when its enclosing method counts as an installed
 * method under InstalledMethodsUtils.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class CubaInstallSubjectReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Takes the closest method around the element; an element outside any method gets nothing.
        PsiMethod psiMethod = PsiTreeUtil.getParentOfType(element, PsiMethod.class);

        if (psiMethod != null && InstalledMethodsUtils.isInstalledMethod(psiMethod)) {
            // The enclosing method is passed along so the reference can find that method's
            // installation point.
            return new PsiReference[]{
                    new InstallPointSubjectReference(this, element, psiMethod)
            };
        }

        // Elements in ordinary methods get no references.
        return PsiReference.EMPTY_ARRAY;
    }
}
