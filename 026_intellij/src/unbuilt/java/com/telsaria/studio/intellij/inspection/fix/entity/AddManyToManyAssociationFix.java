/*
 * Adds a JPA many-to-many mapping to an entity field: a ManyToMany annotation plus a JoinTable
 * whose join and inverse-join columns are named after the owning class and the referenced class.
 * generateAnnotationsInfo calls three static naming helpers. Each helper reads the field's Java
 * PSI element, so the computed names follow the two entity classes rather than the field name.
 * getText and getFamilyName supply the fix's label strings from the resource bundle.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.psi.PsiField;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UField;

public class AddManyToManyAssociationFix extends AddJpaAnnotationsFix {

    public AddManyToManyAssociationFix(@NotNull UField field) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        // JoinTable is listed before ManyToMany; joinColumns names the owner side and
        // inverseJoinColumns the referenced side, each wrapped as a nested JoinColumn annotation.
        return new AnnotationInfo[]{
                new AnnotationInfo("javax.persistence.JoinTable",
                        new AnnotationInfo.StringValueAttribute("name", getJoinTableName((PsiField) getContextElement().getJavaPsi())),
                        new AnnotationInfo.AnnotationValueAttribute("joinColumns",
                                new AnnotationInfo("javax.persistence.JoinColumn",
                                        new AnnotationInfo.StringValueAttribute("name", getJoinColumnName((PsiField) getContextElement().getJavaPsi())))),
                        new AnnotationInfo.AnnotationValueAttribute("inverseJoinColumns",
                                new AnnotationInfo("javax.persistence.JoinColumn",
                                        new AnnotationInfo.StringValueAttribute("name", getInverseJoinColumnName((PsiField) getContextElement().getJavaPsi()))))),
                new AnnotationInfo("javax.persistence.ManyToMany")
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addManyToManyAssociation");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    private static String getJoinTableName(@NotNull PsiField field) {
        // Throws NullPointerException when the field has no containing class or no resolvable
        // referenced class; the name itself comes from EntityDesignHelper, which also receives the
        // project.
        return EntityDesignHelper.generateJoinTableName(EntityPsi.getInstance(Objects.requireNonNull(field.getContainingClass())),
                EntityPsi.getInstance(Objects.requireNonNull(AttributeUtil.getReferencedClass(field))), StudioProject.getInstance(field.getProject()));
    }

    @NotNull
    private static String getJoinColumnName(@NotNull PsiField field) {
        String className = EntityPsi.getInstance(Objects.requireNonNull(field.getContainingClass())).getClassName();

        // If getClassName returns Order, this yields ORDER_ID; a missing containing class throws
        // NullPointerException.
        return className.toUpperCase() + "_ID";
    }

    @NotNull
    private static String getInverseJoinColumnName(@NotNull PsiField field) {
        String referencedClassName = EntityPsi.getInstance(Objects.requireNonNull(AttributeUtil.getReferencedClass(field))).getClassName();

        // Mirrors getJoinColumnName for the target entity, so a reference to Customer gives
        // CUSTOMER_ID; when the field references its own class, both join columns get the same
        // name.
        return referencedClassName.toUpperCase() + "_ID";
    }
}
