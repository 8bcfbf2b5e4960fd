/*
 * Answers static questions about Java PSI expressions. It reports whether an expression is an
 * argument to a call of a given method of a given class, and at which position. It checks whether
 * a resolved call targets that method, and whether a type or any of its supertypes has a given
 * canonical name. getMethodCallInfo relies on isMethodCall to accept the enclosing call.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

public class JavaExpressionUtil {

    @Nullable
    public static MethodCallInfo getMethodCallInfo(PsiExpression expression, String className, String methodName) {
        PsiElement parent = expression.getParent();
        if (!(parent instanceof PsiExpressionList)) {
            return null;
        }
        PsiExpressionList expressionList = (PsiExpressionList) parent;
        parent = parent.getParent();
        if (!(parent instanceof PsiMethodCallExpression)) {
            return null;
        }
        PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) parent;
        if (!isMethodCall(methodCallExpression, className, methodName)) {
            return null;
        }
        int argumentIdx = 0;
        // The index defaults to 0. If the same element appears more than once, the last position
        // wins.
        for (int i = 0; i < expressionList.getExpressions().length; i++) {
            if (expressionList.getExpressions()[i].equals(expression)) {
                argumentIdx = i;
            }
        }
        return new MethodCallInfo(methodCallExpression, expressionList, argumentIdx);
    }

    /**
     * The call must resolve; unresolved calls return false. The method is matched on its declaring
     * class, so a call that resolves to an inherited method matches only the superclass that
     * declares it. All overloads with the same name are accepted.
     */
    public static boolean isMethodCall(PsiMethodCallExpression expression, String className, String methodName) {
        PsiMethod method = expression.resolveMethod();
        if (method == null) {
            return false;
        }
        if (!methodName.equals(method.getName())) {
            return false;
        }
        PsiClass containingClass = method.getContainingClass();
        return containingClass != null && className.equals(containingClass.getQualifiedName());
    }

    /**
     * Compares canonical type text, then recurses through the direct supertypes in depth-first
     * order, so any ancestor with exactly className as its canonical text gives true.
     */
    public static boolean isInstanceof(@Nullable PsiType psiType, String className) {
        if (psiType == null) {
            return false;
        }
        if (className.equals(psiType.getCanonicalText())) {
            return true;
        }
        for (PsiType superType : psiType.getSuperTypes()) {
            if (isInstanceof(superType, className)) {
                return true;
            }
        }
        return false;
    }

}
