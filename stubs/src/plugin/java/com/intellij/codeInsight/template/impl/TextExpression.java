// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TextExpression (not in kotlin-compiler): a template expression whose value is a fixed text.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;

public class TextExpression extends Expression {
    private final String text;

    public TextExpression(String text) {
        this.text = text;
    }

    @Override
    public Result calculateResult(ExpressionContext context) {
        return new TextResult(text);
    }

    @Override
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
        return LookupElement.EMPTY_ARRAY;
    }
}
