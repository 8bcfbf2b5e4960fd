/*
 * Matches a literal used in an EntityManager find call whose first argument is a class literal,
 * and returns the class named there as the entity type. Any other shape gives null, so the
 * provider moves on to the next case.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

//entityManager.find(Customer.class, id, "customer-edit");
class EntityManagerFindCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    EntityManagerFindCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.EntityManager", "find");
        if (methodCallInfo == null) {
            return null;
        }

        // At least three arguments and an argumentPos of 2 or more are required;
        // find(Customer.class, id) has only two arguments and fails here.
        if (methodCallInfo.expressionList.getExpressions().length < 3 || methodCallInfo.argumentPos < 2) {
            return null;
        }

        PsiExpression classExpression = methodCallInfo.expressionList.getExpressions()[0];
        // Only a Foo.class literal yields a type; a Class variable passed as the first argument is
        // not followed and gives null.
        if (classExpression instanceof PsiClassObjectAccessExpression) {
            return ((PsiClassObjectAccessExpression) classExpression).getOperand().getType();
        } else {
            return null;
        }
    }
}
