// Stand-in for IntelliJ's com.intellij.codeInsight.template.Expression (not in kotlin-compiler): a template variable's value and the variants offered for it.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.Nullable;

public abstract class Expression {
    @Nullable
    public abstract Result calculateResult(ExpressionContext context);

    @Nullable
    public Result calculateQuickResult(ExpressionContext context) {
        return calculateResult(context);
    }

    @Nullable
    public abstract LookupElement[] calculateLookupItems(ExpressionContext context);
}
