/*
 * Resolves the entity type for a literal passed to LoadContext setView by inspecting what setView
 * is called on. A chained method call such as LoadContext.create(...) yields the single type
 * argument of its result type. Otherwise getInitializer finds a new expression, either the
 * qualifier itself or the initializer of the variable it names, and that expression's single
 * class-literal constructor argument supplies the type. Any other shape returns null.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.telsaria.studio.intellij.util.MethodCallInfo;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import org.jetbrains.annotations.Nullable;

//LoadContext<Customer> loadContext = LoadContext.create(TestEntity.class).setView("entity-browse");
class LoadContextSetViewCase implements ViewNameCase {

    final ViewNameLiteralReferenceProvider provider;

    LoadContextSetViewCase(ViewNameLiteralReferenceProvider provider) {
        this.provider = provider;
    }

    @Override
    @Nullable
    public PsiType checkCase(PsiLiteralExpression expression) {
        MethodCallInfo methodCallInfo = JavaExpressionUtil.getMethodCallInfo(expression, "com.telsaria.cuba.core.global.LoadContext", "setView");
        if (methodCallInfo == null) {
            return null;
        }

        // setView must have exactly one argument; calls with none or more are not handled.
        if (methodCallInfo.expressionList.getExpressions().length != 1) {
            return null;
        }
        //eg. method("qwe").setView("entity-browse")
        PsiExpression qualifier = methodCallInfo.methodCall.getMethodExpression().getQualifierExpression();
        // For a chained call the qualifier's generic type decides: LoadContext<Customer> gives
        // Customer, while a class type with zero or several type arguments returns null at once.
        if(qualifier instanceof PsiMethodCallExpression) {
            PsiType qualifierType = qualifier.getType();
            if(qualifierType instanceof PsiClassType) {
                PsiType[] parameters = ((PsiClassType) qualifierType).getParameters();
                return parameters.length != 1 ? null : parameters[0];
            }
        }

        // The qualifier may also be a variable reference, a new expression, or anything else, in
        // which case getInitializer gives null.
        PsiNewExpression psiNewExpression = getInitializer(qualifier);
        if (psiNewExpression == null) {
            return null;
        }

        PsiExpressionList expressionList = psiNewExpression.getArgumentList();
        if(expressionList == null) {
            return null;
        }
        PsiExpression[] expressions = expressionList.getExpressions();

        // Only a single constructor argument that is a class literal, as in new
        // LoadContext<>(Customer.class), yields a type.
        if (expressions.length != 1) {
            return null;
        }
        if (!(expressions[0] instanceof PsiClassObjectAccessExpression)) {
            return null;
        }

        return ((PsiClassObjectAccessExpression) expressions[0]).getOperand().getType();
    }

    @Nullable
    private PsiNewExpression getInitializer(@Nullable PsiExpression qualifier) {
        if (!(qualifier instanceof PsiReferenceExpression) && !(qualifier instanceof PsiNewExpression)) {
            return null;
        }

        //... = new LoadContext<>(...).setView(...);
        if (qualifier instanceof PsiNewExpression)
            return (PsiNewExpression) qualifier;

        //LoadContext<TaskType> tt = ...;
        //tt.setView(...);
        PsiReference reference = qualifier.getReference();
        if (reference == null) {
            return null;
        }

        // resolve can return null or a non-variable element such as a method; both end in null.
        PsiElement element = reference.resolve();

        if (!(element instanceof PsiVariable)) {
            return null;
        }

        PsiExpression expr = ((PsiVariable) element).getInitializer();

        if (expr instanceof PsiNewExpression)
            return (PsiNewExpression) expr;

        return null;
    }
}
