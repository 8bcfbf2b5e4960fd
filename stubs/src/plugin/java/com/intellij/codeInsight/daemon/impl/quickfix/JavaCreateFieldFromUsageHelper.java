// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.JavaCreateFieldFromUsageHelper (Java plug-in, not in kotlin-compiler): inserts a field into a class, before the anchor field when there is one.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaCreateFieldFromUsageHelper {
    public PsiField insertFieldImpl(@NotNull PsiClass targetClass, @NotNull PsiField field, @Nullable PsiElement place) {
        PsiElement added = place != null && place.getParent() == targetClass
                ? targetClass.addBefore(field, place)
                : targetClass.add(field);
        return (PsiField) added;
    }
}
