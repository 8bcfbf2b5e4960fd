// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor (Java plug-in, not in kotlin-compiler): the safe-delete delegate for Java members and classes of the core's PSI.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class JavaSafeDeleteProcessor extends SafeDeleteProcessorDelegateBase {
    private boolean searchInComments;
    private boolean searchForTextOccurrences;

    @Override
    public boolean handlesElement(PsiElement element) {
        return element instanceof PsiClass || element instanceof PsiMethod || element instanceof PsiField
                || element instanceof PsiParameter;
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {
        SafeDeleteProcessor.findGenericElementUsages(element, result, allElementsToDelete);
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete),
                element);
    }

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @Nullable Module module,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        return Collections.singletonList(element);
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {
        // A field's getter and setter are never added, unlike IntelliJ's Java delegate, which can
        // offer to delete them along with the field.
        return null;
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        return null;
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        return usages;
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
    }

    @Override
    public boolean isToSearchInComments(PsiElement element) {
        return searchInComments;
    }

    @Override
    public void setToSearchInComments(PsiElement element, boolean enabled) {
        searchInComments = enabled;
    }

    @Override
    public boolean isToSearchForTextOccurrences(PsiElement element) {
        return searchForTextOccurrences;
    }

    @Override
    public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
        searchForTextOccurrences = enabled;
    }
}
