/*
 * Wraps an array of suggested names as a live-template expression whose dropdown offers every name
 * and whose default text is the first one.
 */
package com.telsaria.studio.intellij.action.insight;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariableNamesNode extends Expression {

    /**
     * Must hold at least one name, because the quick result reads element zero.
     */
    private final String[] names;

    public VariableNamesNode(String[] names) {
        this.names = names;
    }

    @Nullable
    @Override
    public Result calculateResult(ExpressionContext context) {
        return calculateQuickResult(context);
    }

    @Nullable
    @Override
    public Result calculateQuickResult(ExpressionContext context) {
        // Both the full and the quick result come from here, so the inserted default is always
        // names[0], and an empty array throws.
        return new TextResult(calculateLookupItems(context)[0].getLookupString());
    }

    @NotNull
    @Override
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
        // Builds one plain lookup element per name, in array order.
        return StreamEx.of(names).map(LookupElementBuilder::create).toArray(LookupElement.class);
    }
}
