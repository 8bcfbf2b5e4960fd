/*
 * Quick fix that marks an entity field as a one-to-many composition by giving AddJpaAnnotationsFix
 * three annotations: Composition, OnDelete with the cascade policy, and OneToMany whose mappedBy
 * is derived from the class that declares the field. getText and getFamilyName read their labels
 * from the resource bundle.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.ClassValueAttribute;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.StringValueAttribute;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AddOneToManyCompositionFix extends AddJpaAnnotationsFix<PsiField>
{
    public AddOneToManyCompositionFix( @NotNull PsiField field ) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo( ) {
        // The OnDelete value is unnamed and unquoted, so it renders as
        // @com.telsaria.cuba.core.entity.annotation.OnDelete(com.telsaria.cuba.core.global.DeletePolicy.CASCADE),
        // while mappedBy is a quoted string.
        return new AnnotationInfo[]{
                new AnnotationInfo("com.telsaria.chile.core.annotations.Composition"),
                new AnnotationInfo("com.telsaria.cuba.core.entity.annotation.OnDelete",
                        new ClassValueAttribute("com.telsaria.cuba.core.global.DeletePolicy.CASCADE")),
                new AnnotationInfo("javax.persistence.OneToMany",
                        new StringValueAttribute("mappedBy",
                                getMappedByColumnName(getContextNN())))
        };
    }

    @NotNull
    @Override
    public String getText( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToManyComposition");
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String getMappedByColumnName( @NotNull PsiField field ) {
        return StringUtil.decapitalize(
                EntityPsi.getInstance(Objects.requireNonNull(field.getContainingClass()))
                        .getClassName());
    }
}
