// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase (not in kotlin-compiler): a safe-delete delegate whose elements to search may depend on the module.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class SafeDeleteProcessorDelegateBase implements SafeDeleteProcessorDelegate {
    @Nullable
    public abstract Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                         @Nullable Module module,
                                                                         @NotNull Collection<PsiElement> allElementsToDelete);

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        return getElementsToSearch(element, null, allElementsToDelete);
    }
}
