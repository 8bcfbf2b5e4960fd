/*
 * Removes a deleted attribute from the string literal of a name pattern. deleteElement accepts
 * only a String literal made of a format part and an attribute list separated by one bar. It trims
 * the attribute list and passes the pattern, the list and the reference's attribute name to
 * EntityDesignHelper. A non-blank result replaces the literal; otherwise the enclosing annotation
 * is deleted.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.intellij.reference.provider.NamePatternAttributeReference;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;

import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

public class NamePatternAttributeUsage extends SafeDeleteReferenceSimpleDeleteUsageInfo {
    /**
     * Supplies the name of the attribute to remove from the pattern.
     */
    private final NamePatternAttributeReference reference;

    public NamePatternAttributeUsage(PsiElement element,
                                     PsiElement referencedElement,
                                     NamePatternAttributeReference reference) {
        super(element, referencedElement, true);
        this.reference = reference;
    }

    @Override
    public void deleteElement() {
        PsiElement element = getElement();
        // Any other element, or a literal whose value is not a String, is left unchanged.
        if (!(element instanceof PsiLiteralExpression)
                || !(((PsiLiteralExpression) element).getValue() instanceof String)) {
            return;
        }

        String pattern = (String) ((PsiLiteralExpression) element).getValue();
        // Exactly one bar is needed. For example, "%s %s|firstName, lastName" splits into "%s %s"
        // and "firstName, lastName", which gives [firstName, lastName] after trimming; a pattern
        // with no bar or with two bars is skipped.
        String[] parts = pattern.split("\\|");
        if (parts.length != 2) return;

        List<String> attributes = StreamEx.of(parts[1].split(","))
                .map(String::trim)
                .collect(Collectors.toList());

        String newPattern = EntityDesignHelper.removeAttributeFromNamePattern(pattern, attributes, reference.getAttrName());
        // A blank result does not replace the literal; instead, the annotation enclosing it is
        // deleted, if there is one.
        if (StringUtils.isNotBlank(newPattern)) {
            PsiElementFactory elementFactory = JavaPsiFacade
                    .getInstance(getProject())
                    .getElementFactory();
            element.replace(elementFactory.createExpressionFromText('"' + newPattern + '"', element.getParent()));
        } else {
            PsiAnnotation annotation = (PsiAnnotation) ProjectParseHelper.getParentOfType(element, PsiAnnotation.class);
            if (annotation != null) {
                annotation.delete();
            }
        }
    }
}
