/*
 * Writes an enum model into a Java enum PsiClass and reads its values back. modelToPsi first
 * reconciles the implemented interfaces with the model's list. It then deletes each constant that
 * getValueFields accepts and creates one constant per model value, in model order, from text built
 * by generateValue. getValues uses the same getValueFields filter, so only constants with a single
 * literal or prefix-expression argument pass between PSI and model; other constants are neither
 * deleted nor reported.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumPsi;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.TokenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaEnumParser implements EnumParser {

    private final PsiElementFactory elementFactory;
    private final PsiClassModificationHelper psiClassModificationHelper;

    public JavaEnumParser(Project project) {
        this.elementFactory = PsiElementFactory.getInstance(project);
        this.psiClassModificationHelper = PsiClassModificationHelper.getInstance(project);
    }

    public static EnumParser getInstance(Project project) {
        return project.getComponent(JavaEnumParser.class);
    }

    @Override
    public void modelToPsi(PsiClass psiClass, Enum enumClass) {
        EnumPsi enumPsi = EnumPsi.getInstance(psiClass);
        List<String> modelContracts = enumClass.getImplements();
        // Copied because matched names are struck out of it below, leaving only interfaces the
        // model no longer lists; model [A, B] with PSI [B, C] adds A and removes C.
        List<String> psiContracts = new ArrayList<>(enumPsi.getImplements());

        for (String modelContract : modelContracts) {
            // remove drops only the first equal entry, so a name listed twice in PSI but once in
            // the model leaves one copy for removeInterface.
            if (!psiContracts.remove(modelContract)) {
                //model contract not found in psi - add it
                psiClassModificationHelper.addInterface(psiClass, modelContract);
            }
        }

        //Remove all psi contracts that are no longer present in model
        for (String psiContract : psiContracts) {
            psiClassModificationHelper.removeInterface(psiClass, psiContract);
        }

        // Constants without arguments or with other argument shapes are not deleted and stay next
        // to the regenerated ones.
        getValueFields(psiClass).forEach(fieldPair -> fieldPair.first.delete());

        PsiEnumConstant last = null;
        for (int i = 0; i < enumClass.getValues().size(); i++) {
            Enum.Value modelValue = enumClass.getValues().get(i);

            String constantFormattedText = generateValue(modelValue, enumClass.getType());
            PsiEnumConstant newField = elementFactory.createEnumConstantFromText(constantFormattedText, psiClass);
            // Each new constant goes right after the previous one so PSI order matches model
            // order; addAfter returns the element actually inserted, which is why last comes from
            // its result rather than from newField.
            if (last != null) {
                last = (PsiEnumConstant) psiClass.addAfter(newField, last);
                //line break after the inserted constant, added as a whitespace leaf
                psiClass.getNode().addLeaf(TokenType.WHITE_SPACE, "\n   ", last.getNode());
            } else {
                last = (PsiEnumConstant) psiClass.add(newField);
            }
        }
    }

    /**
     * Builds one constant's source text: name RED with value r gives RED("r") for String, and name
     * TWO with value 2 gives TWO(2) for Integer; the value is written verbatim.
     */
    private String generateValue(Enum.Value value, Enum.Type type) {
        StringBuilder builder = new StringBuilder();
        builder.append(value.getName()).append("(");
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

    /**
     * Collects enum constants with exactly one argument, a literal or a prefix expression such as
     * -1, paired with that argument's text minus surrounding quotes: "r" becomes r and -1 stays
     * -1.
     */
    private List<Pair<PsiField, String>> getValueFields(PsiClass psiClass) {
        List<Pair<PsiField, String>> result = new ArrayList<>();
        for (PsiField field : psiClass.getFields()) {
            if (!(field instanceof PsiEnumConstant)) {
                continue;
            }
            PsiEnumConstant enumConstant = (PsiEnumConstant) field;
            PsiExpressionList argList = enumConstant.getArgumentList();

            if (argList == null) {
                continue;
            }
            PsiExpression[] expressions = argList.getExpressions();
            if (expressions.length != 1) {
                continue;
            }
            PsiExpression valueExpression = expressions[0];
            if (!(valueExpression instanceof PsiLiteralExpression) && !(valueExpression instanceof PsiPrefixExpression)) {
                continue;
            }
            String value = StringUtil.unquoteString(valueExpression.getText());
            result.add(new Pair<>(field, value));
        }

        return result;
    }

    @Override
    public List<Enum.Value> getValues(PsiClass psiClass) {
        List<Enum.Value> result = new ArrayList<>();
        for (Pair<PsiField, String> fieldPair : getValueFields(psiClass)) {
            Enum.Value value = new Enum.Value();
            value.setName(fieldPair.first.getName());
            value.setValue(String.valueOf(fieldPair.second));
            result.add(value);
        }
        // Returned read-only, so callers cannot add to or remove from the list.
        return Collections.unmodifiableList(result);
    }
}
