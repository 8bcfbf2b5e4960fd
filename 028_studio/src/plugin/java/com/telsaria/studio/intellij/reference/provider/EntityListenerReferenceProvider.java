/*
 * Supplies class-or-package references for string literals written inside the
 * com.telsaria.cuba.core.entity.annotation.Listeners annotation. getReferencesByElement first
 * checks that indexes are available and that the literal sits in that annotation, then hands the
 * literal's value to ClassOrPackageByFqnReference.divideReferences.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.reference.ClassOrPackageByFqnReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityListenerReferenceProvider extends PsiReferenceProvider {

    @Override
    public@NotNull PsiReference[] getReferencesByElement(PsiElement el, ProcessingContext context) {
        Project project = el.getProject();
        // The dumb-mode check comes first, so nothing is built while indexing is in progress.
        if (!DumbService.isDumb(project) && isListenerParam(el)) {
            if (el instanceof PsiLiteralExpression) {
                Object expressionText = ((PsiLiteralExpression)el).getValue();
                String value = String.valueOf(expressionText);
                // Empty literals yield no references and fall through to the empty array.
                if (StringUtils.isNotEmpty(value)) {
                    List<PsiReference> refs = ClassOrPackageByFqnReference.divideReferences(value, el, 1, false);
                    return refs.toArray(new PsiReference[refs.size()]);
                }
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

    private boolean isListenerParam(PsiElement el) {
        PsiElement parent = el.getParent();
        // The walk stops at the nearest enclosing class or at the tree root. Only an annotation
        // found before then, such as one on that class, counts.
        while (!(parent instanceof PsiClass) && parent != null) {
            if (parent instanceof PsiAnnotation && "com.telsaria.cuba.core.entity.annotation.Listeners".equals(((PsiAnnotation)parent).getQualifiedName()) ) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
