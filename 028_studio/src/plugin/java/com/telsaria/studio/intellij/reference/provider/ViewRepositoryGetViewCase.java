/*
 * Matches a literal in a ViewRepository getView call and returns the class named by the first
 * argument's class literal as the entity type.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

//viewRepository.getView(Customer.class, "customer-edit", MetadataResolver.ValidationStyle.STRICT);
class ViewRepositoryGetViewCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    ViewRepositoryGetViewCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.global.ViewRepository", "getView");
        if (methodCallInfo == null) {
            return null;
        }
        // At least two arguments are needed. argumentPos is not checked, so the three-argument
        // form with a validation style also matches.
        if (methodCallInfo.expressionList.getExpressions().length < 2) {
            return null;
        }

        PsiExpression classExpression = methodCallInfo.expressionList.getExpressions()[0];
        // A first argument that is not a Foo.class literal, e.g. a variable holding a Class, gives
        // null.
        if (classExpression instanceof PsiClassObjectAccessExpression) {
            return ((PsiClassObjectAccessExpression) classExpression).getOperand().getType();
        } else {
            return null;
        }
    }
}
