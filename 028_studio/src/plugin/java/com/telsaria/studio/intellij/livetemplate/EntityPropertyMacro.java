/*
 * Supplies the entityProperty live-template macro, which offers attribute names of the entity
 * bound to the surrounding form's data container. calculateResult leaves the value empty, so the
 * user picks from the list that calculateLookupItems builds after CubaFormMacroUtils.findEntity
 * resolves the entity.
 */
package com.telsaria.studio.intellij.livetemplate;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityPropertyMacro extends Macro {
    private static final String NAME = "entityProperty";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPresentableName() {
        return NAME;
    }

    @Nullable
    @Override
    public Result calculateResult(@NotNull Expression[] params, ExpressionContext context) {
        // An empty text result leaves the variable blank until a lookup item is chosen.
        return new TextResult("");
    }

    @Nullable
    @Override
    public LookupElement[] calculateLookupItems(@NotNull Expression[] params, ExpressionContext context) {
        // When no container or entity class resolves, an empty array is returned rather than null,
        // so no suggestions appear.
        final Entity entity = CubaFormMacroUtils.findEntity(context);
        if (entity == null) {
            return LookupElement.EMPTY_ARRAY;
        }
        return StreamEx.of(entity.getAllAttributes())
                       // only single-valued attributes
                       .filter(attr -> {
                           final EntityAttribute.Cardinality card = attr.getCardinality();
                           return card == null || !card.isMany();
                       })
                       .map(EntityAttribute::getName)
                       .map(LookupElementBuilder::create)
                       .toArray(LookupElement.class);
    }
}
