/*
 * Turns an entity field into a lazily fetched many-to-one reference by supplying a ManyToOne
 * annotation with fetch set to LAZY and a JoinColumn named from the field. Unlike the many-to-many
 * fix, the column name depends only on the field name and not on either entity class.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UField;

public class AddManyToOneAssociationFix extends AddJpaAnnotationsFix{

    public AddManyToOneAssociationFix(@NotNull UField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.ManyToOne",
                        new AnnotationInfo.ClassValueAttribute("fetch", "javax.persistence.FetchType.LAZY")),
                new AnnotationInfo("javax.persistence.JoinColumn",
                        new AnnotationInfo.StringValueAttribute("name", generateColumnName(getContextElement())))
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addManyToOneAssociation");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String generateColumnName(@NotNull UField field) {
        // A field named customer gives CUSTOMER_ID; a field with a null name raises
        // NullPointerException.
        return Objects.requireNonNull(field.getName()).toUpperCase() + "_ID";
    }
}
