/*
 * Converts between an Enum model and the PSI of a Java enum class. modelToPsi writes the model
 * into the class: it reconciles implemented interfaces against getImplements, deletes the value
 * constants found by getValueFields, then appends one constant per model value built by
 * generateValue. getValues reads those same single-literal constants back into model values, so
 * the constants written here are the ones it can read again.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.backend.model.Enum;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumParser {

    private Project                     project;
    private PsiElementFactory           elementFactory;
    private JavaPsiFacade               javaPsiFacade;
    private JavaCodeStyleManager        javaCodeStyleManager;
    private PsiClassModificationHelper  psiClassModificationHelper;

    public EnumParser(Project project, PsiElementFactory elementFactory, JavaPsiFacade javaPsiFacade,
                      JavaCodeStyleManager javaCodeStyleManager, PsiClassModificationHelper psiClassModificationHelper) {
        this.project = project;
        this.elementFactory = elementFactory;
        this.javaPsiFacade = javaPsiFacade;
        this.javaCodeStyleManager = javaCodeStyleManager;
        this.psiClassModificationHelper = psiClassModificationHelper;
    }

    public static EnumParser getInstance(Project project) {
        return project.getComponent(EnumParser.class);
    }

    /**
     * Interfaces are matched by string equality against the unqualified names from getImplements;
     * each model name that matches removes one entry from currentImpl, otherwise it is added.
     * Example: model [A, B] and class implementing [B, C] gives A added, B matched and C, left
     * over, removed. A name listed twice in the model matches only once, so its second copy
     * reaches addInterface.
     */
    public void modelToPsi(PsiClass pc, Enum e) {
        List<String> implnts = new ArrayList<>(e.getImplements());
        List<String> currentImpl = new ArrayList<>(getImplements(pc));

        for (String implnt : implnts) {
            if (!currentImpl.remove(implnt)) {
                psiClassModificationHelper.addInterface(pc, implnt);
            }
        }
        for (String toRemove : currentImpl) {
            psiClassModificationHelper.removeInterface(pc, toRemove);
        }

        //delete existing values
        getValueFields(pc).forEach(p -> p.first.delete());

        // Null until the first constant is added with pc.add; each later constant goes right after
        // the previous one, which keeps model order.
        PsiEnumConstant lastChild = null;
        for (int i = 0; i < e.getValues().size(); i++) {
            Enum.Value v = e.getValues().get(i);
            String generated = generateValue(v, e.getType());
            PsiEnumConstant newEnumField = elementFactory.createEnumConstantFromText(generated, pc);
            if (lastChild != null) {
                //line break and indent before the new constant
                lastChild = (PsiEnumConstant) pc.addAfter(newEnumField, lastChild);
                pc.getNode().addLeaf(TokenType.WHITE_SPACE, "\n   ", lastChild.getNode());
            } else {
                lastChild = (PsiEnumConstant) pc.add(newEnumField);
            }
        }
    }

    /**
     * Builds name, open parenthesis, value, close parenthesis, quoting the value only for String.
     * Example: name ONE with value 1 gives ONE("1") for String and ONE(1) for Integer; any other
     * type throws IllegalArgumentException.
     */
    private String generateValue(Enum.Value v, Enum.Type type) {
        StringBuilder b = new StringBuilder();
        b.append(v.getName()).append("(");
        switch (type) {
            case String:
                b.append("\"");
                b.append(v.getValue());
                b.append("\"");
                break;
            case Integer:
                b.append(v.getValue());
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown enum type %s", type));
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Collects the unqualified names of all supertypes except one named Enum; the list is
     * read-only, which is why modelToPsi copies it before removing entries.
     */
    public List<String> getImplements(PsiClass pc) {
        List<String> implnts = new ArrayList<>();
        for (PsiClassType pct : pc.getSuperTypes()) {
            String className = pct.getName();
            if (!"Enum".equals(className)) {
                implnts.add(className);
            }
        }
        return Collections.unmodifiableList(implnts);
    }

    /**
     * Pairs each enum constant that has exactly one argument, and that argument a literal, with
     * the literal; constants with no argument list, several arguments or a non-literal argument
     * are skipped.
     */
    private List<Pair<PsiField, PsiLiteralExpression>> getValueFields(PsiClass pc) {
        List<Pair<PsiField, PsiLiteralExpression>> valuesFields = new ArrayList<>();
        for (PsiField field : pc.getFields()) {
            if (field instanceof PsiEnumConstant) {
                PsiExpressionList argsList = ((PsiEnumConstant) field).getArgumentList();
                if (argsList != null) {
                    PsiExpression[] expressions = argsList.getExpressions();
                    if ((expressions.length == 1) && (expressions[0] instanceof PsiLiteralExpression)) {
                        valuesFields.add(new Pair<>(field, ((PsiLiteralExpression) expressions[0])));
                    }
                }
            }
        }
        return valuesFields;
    }

    /**
     * Value text is String.valueOf of the literal's value, so a string literal "x" yields x
     * without quotes and 5 yields 5; the list returned is read-only.
     */
    public List<Enum.Value> getValues(PsiClass pc) {
        List<Enum.Value> values = new ArrayList<>();
        for (Pair<PsiField, PsiLiteralExpression> pair : getValueFields(pc)) {
            Enum.Value valueModel = new Enum.Value();
            valueModel.setName(pair.first.getName());
            valueModel.setValue(String.valueOf(pair.second.getValue()));
            values.add(valueModel);
        }
        return Collections.unmodifiableList(values);
    }
}
