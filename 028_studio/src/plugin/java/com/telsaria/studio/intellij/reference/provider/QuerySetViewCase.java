/*
 * Matches a literal in a setView or addView call on Query or TypedQuery and takes the entity type
 * from a class literal in the first argument. Query is tried before TypedQuery, and within each
 * class setView before addView, through the private helper.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

class QuerySetViewCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    QuerySetViewCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {

        MethodCallInfo methodCallInfo = getMethodCallInfo(expression, "com.telsaria.cuba.core.Query");

        if (methodCallInfo == null) {
            methodCallInfo = getMethodCallInfo(expression, "com.telsaria.cuba.core.TypedQuery");
        }

        if (methodCallInfo == null) {
            return null;
        }

        // Two or more arguments are needed, e.g. setView(Customer.class, "customer-edit"), and a
        // one-argument call returns null. argumentPos is not checked here, so the call matches
        // whatever its value.
        if (methodCallInfo.expressionList.getExpressions().length < 2) {
            return null;
        }

        PsiExpression classExpression = methodCallInfo.expressionList.getExpressions()[0];
        if (classExpression instanceof PsiClassObjectAccessExpression) {
            return ((PsiClassObjectAccessExpression) classExpression).getOperand().getType();
        } else {
            return null;
        }
    }

    /**
     * Returns null when neither setView nor addView call info is found for the given class name.
     */
    private MethodCallInfo getMethodCallInfo(PsiLiteralExpression expression, String className) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, className, "setView");
        if (methodCallInfo == null) {
            methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, className, "addView");
        }
        return methodCallInfo;
    }

}
