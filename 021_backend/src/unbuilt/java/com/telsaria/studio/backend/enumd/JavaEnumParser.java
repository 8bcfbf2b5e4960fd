/*
 * Writes an enum model into a Java enum class and reads its values back. modelToPsi first
 * reconciles the implements list against the model. It then deletes every constant that takes a
 * single literal argument and regenerates constants from the model's values as text parsed by the
 * element factory. getValues reads, through getValueFields, the same kind of constants that
 * modelToPsi deletes, so constants with no arguments, several arguments or a non-literal argument
 * are neither read nor replaced.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumPsi;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.TokenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaEnumParser implements EnumParser {
    private PsiElementFactory elementFactory;
    private PsiClassModificationHelper psiClassModificationHelper;

    public JavaEnumParser(PsiElementFactory elementFactory, PsiClassModificationHelper psiClassModificationHelper) {
        this.elementFactory = elementFactory;
        this.psiClassModificationHelper = psiClassModificationHelper;
    }

    /**
     * Resolved as a project component, so the instance comes from the project's component
     * container.
     */
    public static EnumParser getInstance(Project project) {
        return project.getComponent(JavaEnumParser.class);
    }

    @Override
    public void modelToPsi(PsiClass psiClass, Enum model) {
        EnumPsi psi = EnumPsi.getInstance(psiClass);

        //region Interfaces

        List<String> modelInterfaces = model.getImplements();
        // Copied so entries can be struck off while matching; whatever remains afterward is not in
        // the model. Example: model [A, B] against current [B, C] adds A and removes C.
        List<String> currentInterfaces = new ArrayList<>(psi.getImplements());

        for (String className : modelInterfaces) {
            // remove drops one matching occurrence at a time, so a name listed twice in the model
            // but once in the class gets added again.
            if (!currentInterfaces.remove(className)) {
                psiClassModificationHelper.addInterface(psiClass, className);
            }
        }

        for (String className : currentInterfaces) {
            psiClassModificationHelper.removeInterface(psiClass, className);
        }
        //endregion

        //region Values

        getValueFields(psiClass).forEach(pair ->
                pair.first.delete());

        // Tracks the previously inserted constant so each new one goes right after it, keeping the
        // model's order.
        PsiEnumConstant lastEnumConstant = null;
        for (int i = 0; i < model.getValues().size(); i++) {

            String text = generateValue(model.getValues().get(i), model.getType());
            PsiEnumConstant newEnumConstant = elementFactory.createEnumConstantFromText(text, psiClass);

            if (lastEnumConstant != null) {
                lastEnumConstant = (PsiEnumConstant) psiClass.addAfter(newEnumConstant, lastEnumConstant);
                // addLeaf inserts the whitespace before its anchor, the constant just added, so
                // every constant after the first starts on a new indented line.
                psiClass.getNode().addLeaf(TokenType.WHITE_SPACE, "\n   ", lastEnumConstant.getNode());
            } else {
                // The first constant has no anchor yet and is appended through add.
                lastEnumConstant = (PsiEnumConstant) psiClass.add(newEnumConstant);
            }
        }

        //endregion
    }

    /**
     * Builds constant source text: a value named RED with value r becomes RED("r") for the String
     * type, and value 5 becomes RED(5) for Integer; any other type throws.
     */
    private String generateValue(Enum.Value value, Enum.Type type) {
        StringBuilder builder = new StringBuilder();

        builder.append(value.getName())
                .append("(");

        switch (type) {
            case String:
                builder.append("\"");
                builder.append(value.getValue());
                builder.append("\"");
                break;
            case Integer:
                builder.append(value.getValue());
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown enum type %s", type));
        }

        builder.append(")");
        return builder.toString();
    }

    private List<Pair<PsiField, PsiLiteralExpression>> getValueFields(PsiClass psiClass) {
        List<Pair<PsiField, PsiLiteralExpression>> result = new ArrayList<>();

        // For each enum constant
        for (PsiField field : psiClass.getFields()) {
            if (field instanceof PsiEnumConstant) {
                PsiEnumConstant constant = (PsiEnumConstant) field;

                // Get parameters
                PsiExpressionList argList = constant.getArgumentList();
                if (argList != null) {
                    PsiExpression[] params = argList.getExpressions();
                    // Only a lone literal argument qualifies: RED("r") and RED(5) match, while RED
                    // or RED(1, 2) are skipped.
                    if (params.length == 1 && params[0] instanceof PsiLiteralExpression) {
                        result.add(new Pair<>(field, (PsiLiteralExpression) params[0]));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<Enum.Value> getValues(PsiClass psiClass) {
        List<Enum.Value> result = new ArrayList<>();

        for (Pair<PsiField, PsiLiteralExpression> pair : getValueFields(psiClass)) {
            Enum.Value value = new Enum.Value();

            value.setName(pair.first.getName());
            // String.valueOf of the literal's value gives the text without quotes, so RED("r")
            // yields r and RED(5) yields 5.
            value.setValue(String.valueOf(pair.second.getValue()));

            result.add(value);
        }

        return Collections.unmodifiableList(result);
    }
}
