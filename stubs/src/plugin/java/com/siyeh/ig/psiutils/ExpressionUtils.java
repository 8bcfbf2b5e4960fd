// Stand-in for IntelliJ's com.siyeh.ig.psiutils.ExpressionUtils (the Java inspections' PSI utilities, not
// in kotlin-compiler): only isNullLiteral.
package com.siyeh.ig.psiutils;

import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;

import org.jetbrains.annotations.Nullable;

public class ExpressionUtils {
    /** Whether the expression, without its parentheses, is the literal null. */
    public static boolean isNullLiteral(@Nullable PsiExpression expression) {
        expression = ParenthesesUtils.stripParentheses(expression);
        return expression instanceof PsiLiteralExpression && PsiType.NULL.equals(expression.getType());
    }
}
