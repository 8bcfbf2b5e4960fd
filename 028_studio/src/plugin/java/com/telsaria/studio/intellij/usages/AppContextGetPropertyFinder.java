/*
 * Walks a Java PSI tree for a call to AppContext.getProperty whose single argument equals the
 * given key. The argument can be a string literal or a static final field whose initializer
 * evaluates to the key. The result is left in the package-visible found flag, which the caller
 * reads after accept. Once the flag is set, visitElement stops descending. The flag is never
 * reset, so each instance serves one search.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.intellij.util.JavaExpressionUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;

import org.jetbrains.annotations.NotNull;

class AppContextGetPropertyFinder extends JavaRecursiveElementVisitor {
    /**
     * Only ever set to true.
     */
    boolean found = false;
    private String key;

    public AppContextGetPropertyFinder(String key) {
        this.key = key;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
        // Cuts the recursive walk short once a match exists, so the rest of the tree is not
        // visited.
        if (found) {
            return;
        }
        super.visitElement(element);
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        // A matching call is checked before descending, so a hit returns without visiting its
        // arguments.
        if (JavaExpressionUtil.isMethodCall(expression, "com.telsaria.cuba.core.sys.AppContext", "getProperty")) {
            checkArgument(expression);

            if (found) {
                return;
            }
        }

        // Non-matching calls, and matching calls whose argument did not match, still descend, so
        // getProperty calls nested in arguments are found too.
        super.visitMethodCallExpression(expression);
    }

    private void checkArgument(PsiMethodCallExpression expression) {
        PsiExpressionList argumentList = expression.getArgumentList();
        // Only one-argument calls are considered; a call with any other number of arguments is
        // ignored.
        if (argumentList.getExpressions().length != 1) {
            return;
        }
        PsiExpression argumentExpression = argumentList.getExpressions()[0];

        // Other argument forms, such as concatenations or method calls, are not evaluated and
        // never match.
        if (argumentExpression instanceof PsiLiteralExpression) {
            checkSimpleCase((PsiLiteralExpression) argumentExpression);
        } else if (argumentExpression instanceof PsiReferenceExpression) {
            checkReferenceToConstant(argumentExpression);
        }
    }

    private void checkSimpleCase(PsiLiteralExpression expression) {
        Object value = expression.getValue();

        // key.equals returns false for a null or non-String literal value, such as a number.
        if (key.equals(value)) {
            found = true;
        }
    }

    private void checkReferenceToConstant(PsiExpression argumentExpression) {
        PsiReference reference = argumentExpression.getReference();
        if (reference == null) {
            return;
        }

        PsiElement element = reference.resolve();
        // References that resolve to locals, parameters or anything other than a field are
        // ignored.
        if (!(element instanceof PsiField)) {
            return;
        }
        PsiField field = (PsiField) element;
        PsiModifierList modifierList = field.getModifierList();
        // Only static final fields with an initializer qualify, so the value can be computed from
        // the declaration alone.
        if (modifierList == null ||
                !modifierList.hasModifierProperty(PsiModifier.STATIC) ||
                !modifierList.hasModifierProperty(PsiModifier.FINAL) ||
                !field.hasInitializer()) {
            return;
        }

        PsiExpression initializer = field.getInitializer();

        // Constant evaluation folds expressions such as "a." + "b" into "a.b". It yields null for
        // a non-constant initializer, which never equals key.
        Object constantValue = JavaPsiFacade.getInstance(argumentExpression.getProject()).
                getConstantEvaluationHelper().
                computeConstantExpression(initializer);

        if (key.equals(constantValue)) {
            found = true;
        }
    }
}
