/*
 * Quick fix that turns an entity reference field into a lazily fetched one-to-one association. It
 * hands AddJpaAnnotationsFix a OneToOne annotation with fetch = FetchType.LAZY and a JoinColumn
 * whose name is built from the field name.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.ClassValueAttribute;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.StringValueAttribute;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AddOneToOneAssociationFix extends AddJpaAnnotationsFix<PsiField>
{
    public AddOneToOneAssociationFix( @NotNull PsiField field ) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo( ) {
        // fetch uses ClassValueAttribute so the enum constant is emitted unquoted, while the join
        // column name is a quoted string.
        return new AnnotationInfo[]{
                new AnnotationInfo("javax.persistence.OneToOne",
                        new ClassValueAttribute("fetch", "javax.persistence.FetchType.LAZY")),
                new AnnotationInfo("javax.persistence.JoinColumn",
                        new StringValueAttribute("name", generateColumnName(getContextNN())))
        };
    }

    @NotNull
    @Override
    public String getText( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToOneAssociation");
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String generateColumnName( @NotNull PsiField field ) {
        // Upper-cases the field name and appends _ID, so a field named customer gets the column
        // CUSTOMER_ID. requireNonNull throws if the field has no name.
        return Objects.requireNonNull(field.getName()).toUpperCase() + "_ID";
    }
}
