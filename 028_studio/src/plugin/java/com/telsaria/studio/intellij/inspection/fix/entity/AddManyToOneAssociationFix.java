/*
 * Quick fix that makes an entity reference field a lazily fetched many-to-one association, with a
 * join column named after the field. It describes a @ManyToMany-free pair for the base
 * AddJpaAnnotationsFix: @ManyToOne with fetch set to FetchType.LAZY, and @JoinColumn carrying the
 * generated column name.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AddManyToOneAssociationFix extends AddJpaAnnotationsFix<PsiField> {
    public AddManyToOneAssociationFix(@NotNull PsiField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.ManyToOne",
                        new AnnotationInfo.ClassValueAttribute("fetch", "javax.persistence.FetchType.LAZY")),
                new AnnotationInfo("javax.persistence.JoinColumn",
                        new AnnotationInfo.StringValueAttribute("name", generateColumnName(getContextNN())))
        };
    }

    @Override
    @NotNull
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addManyToOneAssociation");
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String generateColumnName(@NotNull PsiField context) {
        // The column name comes from the field name, not from the referenced entity. A field named
        // customer gives CUSTOMER_ID, and customerGroup gives CUSTOMERGROUP_ID. toUpperCase uses
        // the default locale, and a field without a name throws NullPointerException.
        return Objects.requireNonNull(context.getName()).toUpperCase() + "_ID";
    }
}
