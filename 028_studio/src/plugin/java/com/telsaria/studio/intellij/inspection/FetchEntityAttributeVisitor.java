/*
 * Reports fetch settings on entity fields and attaches a quick fix to each finding. A @Basic whose
 * fetch resolves to LAZY is flagged at its declared fetch pair, with a fix that removes it. For a
 * relation annotation, a OneToOne or ManyToOne without a declared fetch, or any relation whose
 * fetch resolves to EAGER, is flagged through registerEagerOrEmptyFetchProblem with a fix that
 * adds fetch = FetchType.LAZY. Both checks run on every visited field and report into the holder
 * that the inspection supplies.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddAttributeAnnotationFix;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeAnnotationFix;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiNameValuePair;

class FetchEntityAttributeVisitor extends JavaElementVisitor {

    private static final String LAZY = "LAZY";
    private static final String EAGER = "EAGER";

    private ProblemsHolder holder;
    final FetchEntityAttributeInspection inspection;

    FetchEntityAttributeVisitor(FetchEntityAttributeInspection inspection, ProblemsHolder holder) {
        this.inspection = inspection;
        this.holder = holder;
    }

    @Override
    public void visitField(PsiField field) {

        PsiAnnotation basic = AnnotationUtil.findAnnotation(field, "javax.persistence.Basic");
        if (basic != null && LAZY.equals(getFetchType(basic))) {
            // getFetchType can also see a default value, so the declared pair is looked up again;
            // when LAZY is not written on the field, there is no pair to point at and nothing is
            // reported.
            PsiNameValuePair fetch = AnnotationUtil.findDeclaredAttribute(basic, "fetch");
            if (fetch != null) {
                holder.registerProblem(fetch, CubaResourceBundle.message("cuba.inspection.incorrectFetchModeForDatatypeField"),
                        new RemoveAttributeAnnotationFix("fetch", LAZY));
            }
        }

        // When several relation annotations are present, only the one that findAnnotation returns
        // is checked.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(field,
                "javax.persistence.OneToOne",
                "javax.persistence.ManyToOne",
                "javax.persistence.OneToMany",
                "javax.persistence.ManyToMany");

        if (annotation == null) {
            return;
        }

        // Only an explicitly written fetch counts here, so a relation that relies on the default
        // is treated as having none.
        PsiAnnotationMemberValue fetchElement = annotation.findDeclaredAttributeValue("fetch");
        if (fetchElement == null && (
                annotation.hasQualifiedName("javax.persistence.OneToOne") ||
                        annotation.hasQualifiedName("javax.persistence.ManyToOne"))) {

            registerEagerOrEmptyFetchProblem(annotation, CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.implicitFetchType.wrong"));

        } else if (EAGER.equals(getFetchType(annotation))) {

            registerEagerOrEmptyFetchProblem(annotation, CubaResourceBundle.message("cuba.inspection.incorrectFetchModeForRelations"));
        }
    }

    private void registerEagerOrEmptyFetchProblem(PsiAnnotation annotation, String message) {
        PsiAnnotationParameterList list = annotation.getParameterList();

        PsiElement element = list.getAttributes().length != 0 ? list : annotation;

        holder.registerProblem(element, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                new AddAttributeAnnotationFix("fetch", "FetchType.LAZY", "javax.persistence.FetchType"));
    }

    private String getFetchType(PsiAnnotation annotation) {
        return MetadataUtil.getValue(annotation.findAttributeValue("fetch"));
    }
}
