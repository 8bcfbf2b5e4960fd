/*
 * Matches a literal given as the only argument of setViewName or addViewName on TypedQuery. The
 * entity type is read from the generic parameter of the expression the call is made on, as in the
 * chained createQuery example above.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

//TypedQuery<Customer> query = em.createQuery("select e from test$Customer e", Customer.class).setViewName("customer-edit")
class TypedQuerySetViewAddViewCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    TypedQuerySetViewAddViewCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.TypedQuery", "setViewName");
        if (methodCallInfo == null) {
            methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.TypedQuery", "addViewName");
        }
        if (methodCallInfo == null) {
            return null;
        }

        // Exactly one argument with argumentPos 0 is required, so calls with extra arguments are
        // skipped.
        if (methodCallInfo.expressionList.getExpressions().length != 1 || methodCallInfo.argumentPos != 0) {
            return null;
        }

        PsiExpression qualifier = methodCallInfo.methodCall.getMethodExpression().getQualifierExpression();

        // An unqualified call has no receiver expression whose type could be inspected, so it
        // returns null.
        if(qualifier == null) {
            return null;
        }

        // The receiver's type must be a class type with exactly one type argument:
        // TypedQuery<Customer> gives Customer, while a raw TypedQuery has zero parameters and
        // returns null.
        PsiType qualifierType = qualifier.getType();
        if(!(qualifierType instanceof PsiClassType)) {
            return null;
        }

        PsiType[] parameters = ((PsiClassType) qualifierType).getParameters();
        if(parameters.length != 1) {
            return null;
        }

        return parameters[0];
    }
}
