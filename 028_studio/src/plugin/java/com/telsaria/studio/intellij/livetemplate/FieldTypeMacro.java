/*
 * Supplies the cubaFormFieldType macro, which chooses the component tag for a form field from the
 * attribute named by its first argument. calculateComponentType evaluates that argument, resolves
 * the form's entity through CubaFormMacroUtils, and asks FormFieldGenerationHelper for the field's
 * tag name. calculateResult inserts the first candidate or falls back to textField, and quick
 * results follow the same path.
 */
package com.telsaria.studio.intellij.livetemplate;

import com.telsaria.studio.backend.ed.attr.FormFieldGenerationHelper;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.MacroUtil;
import com.intellij.psi.PsiExpression;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldTypeMacro extends Macro {
    private static final String NAME = "cubaFormFieldType";
    /**
     * Fallback candidate list used when the entity or the attribute cannot be resolved.
     */
    private static final List<String> TEXT_FIELD = Collections.singletonList("textField");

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
        final List<String> fieldTypes = calculateComponentType(params, context);
        // An empty list comes from an argument with no value yet; both that case and an unresolved
        // attribute end up as textField.
        if (fieldTypes == null || fieldTypes.isEmpty()) {
           return new TextResult("textField");
        }
        return new TextResult(fieldTypes.get(0));
    }

    @Nullable
    @Override
    public Result calculateQuickResult(@NotNull Expression[] params, ExpressionContext context) {
        return calculateResult(params, context);
    }

    private List<String> calculateComponentType(@NotNull Expression[] params, ExpressionContext context) {
        // Precondition: at least one argument. Only the first is read, e.g. the value of the
        // variable holding the chosen property name.
        final Result result = params[0].calculateResult(context);
        if (result == null) {
            return Collections.emptyList();
        }
        // The argument's result is turned into a PSI expression whose source text serves as the
        // attribute name, e.g. a value of name gives "name".
        final PsiExpression expression = MacroUtil.resultToPsiExpression(result, context);
        if (expression == null) {
            return Collections.emptyList();
        }
        final String text = expression.getText();

        final Entity entity = CubaFormMacroUtils.findEntity(context);
        if (entity == null) {
            return TEXT_FIELD;
        }
        final EntityAttribute attribute = entity.getAttribute(text);
        if (attribute == null) {
            return TEXT_FIELD;
        }
        final FormFieldGenerationInfo fieldInfo =
                FormFieldGenerationHelper.getInstance(context.getProject()).getFieldInfo(entity, attribute);
        // Exactly one candidate comes from the helper's tagName for this entity and attribute.
        return Collections.singletonList(fieldInfo.tagName);
    }

    @Override
    public LookupElement[] calculateLookupItems(@NotNull Expression[] params, ExpressionContext context) {
        final List<String> strings = calculateComponentType(params, context);
        // Choices appear only with two or more candidates; a single candidate is already inserted
        // by calculateResult, so the lookup stays empty.
        if (strings.size() <= 1) {
            return LookupElement.EMPTY_ARRAY;
        }
        return StreamEx.of(strings).map(LookupElementBuilder::create).toArray(LookupElement.class);
    }
}
