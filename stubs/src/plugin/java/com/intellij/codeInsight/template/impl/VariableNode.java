// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.VariableNode (not in kotlin-compiler): a named template variable, valued by its initial expression (with none, by the running template's value of that variable).
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariableNode extends Expression {
    private final String name;
    private final Expression initialValue;

    public VariableNode(@NotNull String name, @Nullable Expression initialValue) {
        this.name = name;
        this.initialValue = initialValue;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public Result calculateResult(ExpressionContext context) {
        return initialValue == null ? context.getVariableValue(name) : initialValue.calculateResult(context);
    }

    @Override
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
        return initialValue == null ? null : initialValue.calculateLookupItems(context);
    }
}
