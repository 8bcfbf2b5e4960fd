/*
 * Safe-delete usage that removes a deleted attribute from a name pattern string literal of the
 * form pattern|attr1,attr2. The new text comes from
 * EntityDesignHelper.removeAttributeFromNamePattern, given the whole value and the parsed
 * attribute list. A blank result deletes the enclosing annotation instead of writing an empty
 * literal.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.intellij.reference.provider.NamePatternAttributeReference;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

public class NamePatternAttributeUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {

    /**
     * Reference whose attribute name is the one to remove from the pattern.
     */
    private final NamePatternAttributeReference reference;

    public NamePatternAttributeUsage(PsiElement element,
                                     PsiElement declaration,
                                     NamePatternAttributeReference reference) {
        super(element, declaration, true);
        this.reference = reference;
    }

    @Override
    public void deleteElement() {
        final PsiElement element = getElement();
        if(element instanceof PsiLiteralExpression) {
            Object value = ((PsiLiteralExpression) element).getValue();
            if(value instanceof String) {
                String[] pattern = ((String) value).split("\\|");
                // Only values with exactly one '|' are handled; text without a separator, with
                // several, or with an empty attribute part such as "x|" (split drops trailing
                // empty strings) returns here and leaves the literal unchanged.
                if(pattern.length != 2) {
                    return;
                }
                String attribute = reference.getAttrName();
                // The attribute part is split on commas and trimmed, so "%s %s|first, last" yields
                // [first, last].
                List<String> oldAttributes = StreamEx.of(pattern[1].split(","))
                        .map(String::trim)
                        .collect(Collectors.toList());
                String newValue = EntityDesignHelper.removeAttributeFromNamePattern((String) value, oldAttributes, attribute);
                // A non-blank result replaces the literal with a new string expression created in
                // the literal's parent context.
                if(StringUtils.isNotBlank(newValue)) {
                    PsiExpression expression = JavaPsiFacade.getInstance(getProject())
                            .getElementFactory()
                            .createExpressionFromText("\"" + newValue + "\"", element.getParent());
                    element.replace(expression);
                } else {
                    //delete annotation
                    PsiAnnotation annotation = ProjectParseHelper.getInstance(getProject())
                            .getParentOfType(element, PsiAnnotation.class);
                    if(annotation != null) {
                        annotation.delete();
                    }
                }
            }
        }
    }
}
