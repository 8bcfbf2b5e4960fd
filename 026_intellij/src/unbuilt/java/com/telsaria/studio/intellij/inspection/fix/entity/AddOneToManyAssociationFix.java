/*
 * Marks an entity field as the inverse side of a one-to-many association by supplying a single
 * OneToMany annotation whose mappedBy holds a name derived from the owning class rather than from
 * the field. The generated mappedBy therefore assumes that the target entity's reference field is
 * named after the owning class.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UField;

public class AddOneToManyAssociationFix extends AddJpaAnnotationsFix {

    public AddOneToManyAssociationFix(@NotNull UField field) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.OneToMany",
                        new AnnotationInfo.StringValueAttribute("mappedBy",
                                getMappedByColumnName((PsiField) getContextElement().getJavaPsi())))
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToManyAssociation");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    private static String getMappedByColumnName(@NotNull PsiField field) {
        // Decapitalizes the owning class name, so OrderLine becomes orderLine; throws
        // NullPointerException if the field has no containing class.
        return StringUtil.decapitalize(EntityPsi.getInstance(Objects.requireNonNull(field.getContainingClass())).getClassName());
    }
}
