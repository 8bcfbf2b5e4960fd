// Stand-in for IntelliJ's com.intellij.refactoring.typeMigration.TypeMigrationLabeler (Java plug-in, not in kotlin-compiler): the declared type of a type-migration root.
package com.intellij.refactoring.typeMigration;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import org.jetbrains.annotations.Nullable;

public class TypeMigrationLabeler {
    @Nullable
    public static PsiType getElementType(PsiElement element) {
        if (element instanceof PsiVariable) {
            return ((PsiVariable) element).getType();
        }
        if (element instanceof PsiMethod) {
            return ((PsiMethod) element).getReturnType();
        }
        if (element instanceof PsiExpression) {
            return ((PsiExpression) element).getType();
        }
        return null;
    }
}
