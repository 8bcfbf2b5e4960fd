/*
 * Helpers for inspecting Java PSI. getMethodCallInfo checks whether an expression is passed
 * directly as an argument to a given method of a given class, and reports the call and the
 * argument's index; it relies on isMethodCall for the resolve-and-compare step. isInstanceof tests
 * a type against a class name by walking its supertypes.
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
    public static MethodCallInfo getMethodCallInfo(PsiExpression expression, String methodClass, String methodName) {
        // Only a direct argument qualifies: the parent must be the argument list and its parent
        // the call itself, so an expression nested inside a larger argument returns null.
        PsiElement parent = expression.getParent();
        if (!(parent instanceof PsiExpressionList))
            return null;
        PsiExpressionList expressionList = (PsiExpressionList) parent;
        parent = parent.getParent();
        if (!(parent instanceof PsiMethodCallExpression))
            return null;
        PsiMethodCallExpression methodCall = (PsiMethodCallExpression) parent;
        if (!isMethodCall(methodCall, methodClass, methodName))
            return null;
        // If no argument equals the expression, the index stays 0. For foo(a, b) with expression
        // b, the result is 1.
        int pos = 0;
        for (int i = 0; i < expressionList.getExpressions().length; i++) {
            if (expressionList.getExpressions()[i].equals(expression)) {
                pos = i;
            }
        }
        return new MethodCallInfo(methodCall, expressionList, pos);
    }

    public static boolean isMethodCall(PsiMethodCallExpression methodCall, String methodClass, String methodName) {
        // An unresolvable call, a name mismatch or a method with no containing class all yield
        // false; the class is compared by its fully qualified name.
        PsiMethod method = methodCall.resolveMethod();
        if (method == null)
            return false;
        if (!methodName.equals(method.getName()))
            return false;
        PsiClass clazz = method.getContainingClass();
        return clazz != null && methodClass.equals(clazz.getQualifiedName());
    }

    public static boolean isInstanceof(@Nullable PsiType type, String className) {
        if (type == null)
            return false;
        if (className.equals(type.getCanonicalText()))
            return true;
        // Supertypes are searched depth first, and the first match returns true.
        for (PsiType superType : type.getSuperTypes()) {
            if (isInstanceof(superType, className)) {
                return true;
            }
        }
        return false;
    }
}
