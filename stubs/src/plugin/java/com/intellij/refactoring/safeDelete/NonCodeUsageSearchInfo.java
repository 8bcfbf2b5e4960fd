// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo (not in kotlin-compiler): which elements to search text usages of, and which places count as inside the deleted ones.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class NonCodeUsageSearchInfo {
    private final Condition<? super PsiElement> myInsideDeletedCondition;
    private final Collection<? extends PsiElement> myElementsToSearch;

    public NonCodeUsageSearchInfo(@NotNull Condition<? super PsiElement> insideDeletedCondition,
                                  @NotNull Collection<? extends PsiElement> elementsToSearch) {
        myInsideDeletedCondition = insideDeletedCondition;
        myElementsToSearch = elementsToSearch;
    }

    public NonCodeUsageSearchInfo(@NotNull Condition<? super PsiElement> insideDeletedCondition,
                                  @NotNull PsiElement elementToSearch) {
        this(insideDeletedCondition, Collections.singletonList(elementToSearch));
    }

    @NotNull
    public Condition<? super PsiElement> getInsideDeletedCondition() {
        return myInsideDeletedCondition;
    }

    @NotNull
    public Collection<? extends PsiElement> getElementsToSearch() {
        return myElementsToSearch;
    }
}
