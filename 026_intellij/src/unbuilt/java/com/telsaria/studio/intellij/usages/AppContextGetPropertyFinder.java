/*
 * Walks a Java PSI tree looking for an AppContext.getProperty call with exactly one argument equal
 * to the key. The argument can be a string literal or a reference to a static final field whose
 * initializer evaluates to the key. Once a match sets found, the rest of the traversal is cut
 * short, and callers read found after accept.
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
     * Read by the caller after traversal; once true it stays true.
     */
    boolean found = false;
    private String key;

    public AppContextGetPropertyFinder(String key) {
        this.key = key;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
        // Skips every remaining element once a match has been seen.
        if (found)
            return;

        super.visitElement(element);
    }

    @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
        // Calls that do not match still descend into their children, so calls nested inside
        // arguments are checked too.
        if (JavaExpressionUtil.isMethodCall(expression, "com.telsaria.cuba.core.sys.AppContext", "getProperty")) {
            checkArgument(expression);
            if (found)
                return;
        }
        super.visitMethodCallExpression(expression);
    }

    private void checkArgument(PsiMethodCallExpression expression) {
        PsiExpressionList argList = expression.getArgumentList();
        // Calls with zero arguments or several arguments are ignored.
        if (argList.getExpressions().length != 1) {
            return;
        }
        PsiExpression argExpr = argList.getExpressions()[0];
        if (argExpr instanceof PsiLiteralExpression) {
            checkSimpleCase(((PsiLiteralExpression) argExpr));
        } else if (argExpr instanceof PsiReferenceExpression) {
            checkReferenceToConstant(argExpr);
        }
    }

    private void checkSimpleCase(PsiLiteralExpression literalExpr) {
        Object value = literalExpr.getValue();
        // Non-string literal values never equal the key.
        if (key.equals(value)) {
            found = true;
        }
    }

    /**
     * Only static final fields with an initializer count. The initializer is evaluated as a
     * compile-time constant, so a field declared as "a." + "b" matches the key "a.b". An
     * initializer that is not a constant yields null, which never equals the key.
     */
    private void checkReferenceToConstant(PsiExpression referenceExpr) {
        PsiReference ref = referenceExpr.getReference();
        if (ref == null) {
            return;
        }
        PsiElement variable = ref.resolve();
        if (!(variable instanceof PsiField)) {
            return;
        }
        PsiField field = (PsiField) variable;
        PsiModifierList modifierList = field.getModifierList();
        if (modifierList == null || !modifierList.hasModifierProperty(PsiModifier.STATIC)
                || !modifierList.hasModifierProperty(PsiModifier.FINAL)
                || !field.hasInitializer()) {
            return;
        }

        PsiExpression initializer = field.getInitializer();
        Object c = JavaPsiFacade.getInstance(referenceExpr.getProject())
                .getConstantEvaluationHelper()
                .computeConstantExpression(initializer);
        if (key.equals(c)) {
            found = true;
        }
    }
}
