// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.MacroCallNode (not in kotlin-compiler): a template expression that calls a macro with its parameter expressions.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class MacroCallNode extends Expression {
    private final Macro macro;
    private final List<Expression> parameters = new ArrayList<>();

    public MacroCallNode(@NotNull Macro macro) {
        this.macro = macro;
    }

    public void addParameter(Expression expression) {
        parameters.add(expression);
    }

    @Override
    public Result calculateResult(ExpressionContext context) {
        return macro.calculateResult(parameters.toArray(new Expression[0]), context);
    }

    @Override
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
        return macro.calculateLookupItems(parameters.toArray(new Expression[0]), context);
    }
}
