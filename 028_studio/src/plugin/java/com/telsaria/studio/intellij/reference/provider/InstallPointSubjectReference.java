/*
 * Links an element inside an installed method to the place where that method is installed, as
 * found by InstalledMethodsUtils.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InstallPointSubjectReference extends PsiReferenceBase<PsiElement> {

    private final PsiMethod method;

    final CubaInstallSubjectReferenceProvider provider;

    public InstallPointSubjectReference(CubaInstallSubjectReferenceProvider provider,
                                        PsiElement element, PsiMethod method) {
        // Uses the base class's default text range within the element.
        super(element);

        this.provider = provider;
        this.method = method;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // Can return null when no installation point is found, which leaves the reference
        // unresolved.
        return InstalledMethodsUtils.findInstalledMethodInstallationPoint(method);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        // Offers no completion, because the target follows from the method rather than from typed
        // text.
        return new Object[0];
    }
}
