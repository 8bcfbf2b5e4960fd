/*
 * Turns an entity field into a lazily fetched one-to-one reference by supplying OneToOne with
 * fetch set to LAZY and a JoinColumn named after the field. The annotation set matches the
 * many-to-one fix except for the association type. Here the column name is computed from the
 * field's Java PSI element.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UField;

public class AddOneToOneAssociationFix extends AddJpaAnnotationsFix {

    public AddOneToOneAssociationFix(@NotNull UField field) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.OneToOne",
                        new AnnotationInfo.ClassValueAttribute("fetch", "javax.persistence.FetchType.LAZY")),
                new AnnotationInfo("javax.persistence.JoinColumn",
                        new AnnotationInfo.StringValueAttribute("name", generateColumnName((PsiField) getContextElement().getJavaPsi())))
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToOneAssociation");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String generateColumnName(@NotNull PsiField field) {
        // A field named address gives ADDRESS_ID; a field with a null name raises
        // NullPointerException.
        return Objects.requireNonNull(field.getName()).toUpperCase() + "_ID";
    }
}
