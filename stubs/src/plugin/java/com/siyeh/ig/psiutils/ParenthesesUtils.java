// Stand-in for IntelliJ's com.siyeh.ig.psiutils.ParenthesesUtils (the Java inspections' PSI utilities, not
// in kotlin-compiler): only stripParentheses.
package com.siyeh.ig.psiutils;

import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiParenthesizedExpression;

import org.jetbrains.annotations.Nullable;

public class ParenthesesUtils {
    /** The expression inside any number of parentheses; null when there is none. */
    @Nullable
    public static PsiExpression stripParentheses(@Nullable PsiExpression expression) {
        while (expression instanceof PsiParenthesizedExpression) {
            expression = ((PsiParenthesizedExpression) expression).getExpression();
        }
        return expression;
    }
}
