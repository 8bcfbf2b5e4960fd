// Stand-in for IntelliJ's com.intellij.usageView.UsageInfo (not in kotlin-compiler): one usage found by a refactoring: the element of the core's PSI it lies in.
package com.intellij.usageView;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageInfo {
    public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

    private final SmartPsiElementPointer<?> mySmartPointer;
    private final boolean myNonCodeUsage;
    private final Project myProject;

    public UsageInfo(@NotNull PsiElement element, boolean isNonCodeUsage) {
        myProject = element.getProject();
        mySmartPointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(element);
        myNonCodeUsage = isNonCodeUsage;
    }

    public UsageInfo(@NotNull PsiElement element) {
        this(element, false);
    }

    /**
     * The reference's range within its element is dropped here. getReference asks the element for
     * its own reference and does not look up the range as IntelliJ's UsageInfo does.
     */
    public UsageInfo(@NotNull PsiReference reference) {
        this(reference.getElement(), false);
    }

    @Nullable
    public PsiElement getElement() {
        return mySmartPointer.getElement();
    }

    @Nullable
    public PsiReference getReference() {
        PsiElement element = getElement();
        return element == null ? null : element.getReference();
    }

    @Nullable
    public PsiFile getFile() {
        return mySmartPointer.getContainingFile();
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    public boolean isValid() {
        PsiElement element = getElement();
        return element != null && element.isValid();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getElement() + ")";
    }
}
