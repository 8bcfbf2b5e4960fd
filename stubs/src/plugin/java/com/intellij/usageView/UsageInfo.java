// Stand-in for IntelliJ's com.intellij.usageView.UsageInfo (IDE platform, not in kotlin-compiler),
// borrowed by family f for the Kotlin rename and safe-delete processors: one usage of an element (the
// element that uses it and, when it is a reference, the reference).
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageInfo {

    private final PsiElement element;
    private final PsiReference reference;

    public UsageInfo(@NotNull PsiElement element) {
        this.element = element;
        this.reference = null;
    }

    public UsageInfo(@NotNull PsiReference reference) {
        this.element = reference.getElement();
        this.reference = reference;
    }

    @Nullable
    public PsiElement getElement() {
        return element != null && element.isValid() ? element : null;
    }

    @Nullable
    public PsiReference getReference() {
        return reference;
    }
}
