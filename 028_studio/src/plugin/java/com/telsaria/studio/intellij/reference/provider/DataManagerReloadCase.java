/*
 * Recognizes a string literal inside a DataManager reload call and reports the entity type taken
 * from the call's first argument, so the provider can link the literal to a view of that entity.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

//dataManager.reload(customer, "customer-edit");
class DataManagerReloadCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    DataManagerReloadCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.global.DataManager", "reload");
        if (methodCallInfo == null) {
            return null;
        }

        // Only the two-argument form with argumentPos 1 is accepted; three arguments or
        // argumentPos 0 give null.
        if (methodCallInfo.expressionList.getExpressions().length != 2 || methodCallInfo.argumentPos != 1) {
            return null;
        }

        // The declared type of the first argument, e.g. a variable of type Customer, becomes the
        // entity type.
        return methodCallInfo.expressionList.getExpressions()[0].getType();
    }
}
