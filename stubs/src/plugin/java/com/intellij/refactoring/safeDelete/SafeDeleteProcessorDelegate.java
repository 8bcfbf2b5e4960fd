// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate (not in kotlin-compiler): a plug-in's own part of a safe delete: the elements it handles, their usages, conflicts and clean-up.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public interface SafeDeleteProcessorDelegate {
    ExtensionPointName<SafeDeleteProcessorDelegate> EP_NAME =
            ExtensionPointName.create("com.intellij.refactoring.safeDeleteProcessor");

    boolean handlesElement(PsiElement element);

    @Nullable
    NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete,
                                      @NotNull List<UsageInfo> result);

    @Nullable
    Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                         @NotNull Collection<PsiElement> allElementsToDelete);

    @Nullable
    Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                         @NotNull Collection<PsiElement> allElementsToDelete,
                                                         boolean askUser);

    @Nullable
    Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete);

    @Nullable
    UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages);

    void prepareForDeletion(PsiElement element) throws IncorrectOperationException;

    boolean isToSearchInComments(PsiElement element);

    void setToSearchInComments(PsiElement element, boolean enabled);

    boolean isToSearchForTextOccurrences(PsiElement element);

    void setToSearchForTextOccurrences(PsiElement element, boolean enabled);
}
