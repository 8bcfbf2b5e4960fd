/*
 * Matches a literal in an EntityManager reload or reloadNN call and derives the entity type from
 * the first argument, which may be either a class literal or an entity instance.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

//entityManager.reloadNN(sampleCustomer, "customer.edit");
class EntityManagerReloadCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    EntityManagerReloadCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.EntityManager", "reload");
        if (methodCallInfo == null) {
            // reloadNN is tried only when no reload call info is found, and both go through the
            // same checks below.
            methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.EntityManager", "reloadNN");
        }
        if (methodCallInfo == null) {
            return null;
        }

        // Requires two or more arguments and an argumentPos of at least 1.
        if (methodCallInfo.expressionList.getExpressions().length < 2 || methodCallInfo.argumentPos < 1) {
            return null;
        }

        PsiExpression classExpression = methodCallInfo.expressionList.getExpressions()[0];
        if (classExpression instanceof PsiClassObjectAccessExpression) {
            // With a class literal first, argumentPos 1 is rejected, so reload(Customer.class, x,
            // "v") passes only with argumentPos 2 or more.
            if (methodCallInfo.argumentPos < 2) { //"Customer.class")
                return null;
            } else {
                return ((PsiClassObjectAccessExpression) classExpression).getOperand().getType();
            }
        } else { //sampleCustomer)
            // Otherwise the declared type of the first expression, e.g. sampleCustomer of type
            // Customer, is the entity type.
            return classExpression.getType();
        }
    }
}
