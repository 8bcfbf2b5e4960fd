/*
 * Synchronises an enum model with a Java enum class in the PSI tree and reads the model's values
 * back from it. modelToPsi first compares the model's interface list with the class's interfaces,
 * adding and removing interfaces as needed. It then deletes every constant that getValueFields
 * recognises and rebuilds the constants from the model text that generateValue produces. getValues
 * uses the same getValueFields scan, so writing and reading agree on which constants count as
 * values.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumPsi;
import com.intellij.lang.ASTFactory;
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

    public JavaEnumParser(PsiElementFactory elementFactory,
                          PsiClassModificationHelper psiClassModificationHelper) {
        this.elementFactory = elementFactory;
        this.psiClassModificationHelper = psiClassModificationHelper;
    }

    public static EnumParser getInstance(Project project) {
        return project.getComponent(JavaEnumParser.class);
    }

    @Override
    public void modelToPsi(PsiClass psiClass, Enum aEnum) {
        EnumPsi enumPsi = EnumPsi.getInstance(psiClass);

        // Update interfaces
        List<String> entityImplements = aEnum.getImplements();
        // A mutable copy is needed: each interface found is removed from it, so afterwards it
        // holds only the interfaces the model no longer lists.
        List<String> psiImplements = new ArrayList<>(enumPsi.getImplements());

        for (String anInterface : entityImplements) {
            // remove returns false when the class lacks the interface, which marks it as new; a
            // duplicate in the model list is added again once the single copy has been removed.
            if (!psiImplements.remove(anInterface)) {
                psiClassModificationHelper.addInterface(psiClass, anInterface);
            }
        }
        for (String anInterface : psiImplements) {
            psiClassModificationHelper.removeInterface(psiClass, anInterface);
        }

        // Simple implementation
        getValueFields(psiClass)
                .forEach(pair -> pair.first.delete());

        // The first constant goes through add and each later one is placed after the previous one,
        // so the model's order is kept.
        PsiEnumConstant prev = null;
        for (int i = 0; i < aEnum.getValues().size(); i++) {
            String enumValueText = generateValue(aEnum.getValues().get(i), aEnum.getType());
            PsiEnumConstant newConstants = elementFactory.createEnumConstantFromText(enumValueText, psiClass);

            if (prev != null) {
                prev = (PsiEnumConstant) psiClass.addAfter(newConstants, prev);
                // addChild inserts the whitespace leaf before the given anchor, so the constant
                // just added starts on a new indented line.
                psiClass.getNode().addChild(ASTFactory.leaf(TokenType.WHITE_SPACE, "\n   "), prev.getNode());
            } else {
                prev = (PsiEnumConstant) psiClass.add(newConstants);
            }
        }
    }

    /**
     * Builds the source text of one constant: name RED with value r gives RED("r") for String and
     * RED(r) for Integer. A String value is wrapped in quotes as is, and any other type throws.
     */
    private String generateValue(Enum.Value enumValue, Enum.Type type) {
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append(enumValue.getName()).append("(");

        switch (type) {
            case String:
                valueBuilder.append("\"").append(enumValue.getValue()).append("\"");
                break;
            case Integer:
                valueBuilder.append(enumValue.getValue());
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown enum type %s", type));
        }

        valueBuilder.append(")");
        return valueBuilder.toString();
    }

    /**
     * Collects only enum constants with exactly one argument that is a literal or a prefix
     * expression, such as "abc" or -1, and pairs each with its unquoted text. Constants without
     * arguments, with several arguments or with other expressions are skipped, so modelToPsi
     * neither deletes them nor reports them.
     */
    private List<Pair<PsiField, String>> getValueFields(PsiClass aClass) {
        List<Pair<PsiField, String>> values = new ArrayList<>();

        for (PsiField field : aClass.getFields()) {
            if (field instanceof PsiEnumConstant) {
                PsiExpressionList argumentList = ((PsiEnumConstant) field).getArgumentList();
                if (argumentList != null) {
                    PsiExpression[] arguments = argumentList.getExpressions();
                    if (arguments.length == 1) {
                        PsiExpression psiExpression = arguments[0];
                        // String or Integer
                        if (psiExpression instanceof PsiLiteralExpression ||
                                psiExpression instanceof PsiPrefixExpression) {
                            // unquoteString strips surrounding quotes: the literal "abc" becomes
                            // abc, and -1 stays -1.
                            String value = StringUtil.unquoteString(psiExpression.getText());
                            values.add(new Pair<>(field, value));
                        }
                    }
                }
            }
        }

        return values;
    }

    @Override
    public List<Enum.Value> getValues(PsiClass psiClass) {
        List<Enum.Value> values = new ArrayList<>();

        for (Pair<PsiField, String> valueFieldAndValue : getValueFields(psiClass)) {
            Enum.Value enumValue = new Enum.Value();
            enumValue.setName(valueFieldAndValue.first.getName());
            enumValue.setValue(String.valueOf(valueFieldAndValue.second));
            values.add(enumValue);
        }

        // The values come in the order getFields returns the constants, and the caller cannot
        // change the list.
        return Collections.unmodifiableList(values);
    }
}
