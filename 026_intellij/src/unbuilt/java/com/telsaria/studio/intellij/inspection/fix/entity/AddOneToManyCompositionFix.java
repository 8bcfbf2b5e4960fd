/*
 * Marks an entity field as a one-to-many composition. It supplies Composition, an OnDelete
 * annotation carrying the CASCADE delete policy, and OneToMany with mappedBy set to the
 * decapitalized owning class name. Compared with the plain one-to-many association fix, the two
 * extra annotations mark the collection as owned by the parent and request cascading deletion.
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

public class AddOneToManyCompositionFix extends AddJpaAnnotationsFix {
    public AddOneToManyCompositionFix(@NotNull UField field) {
        super(field);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("com.telsaria.chile.core.annotations.Composition"),
                new AnnotationInfo("com.telsaria.cuba.core.entity.annotation.OnDelete",
                        new AnnotationInfo.ClassValueAttribute("com.telsaria.cuba.core.global.DeletePolicy.CASCADE")),
                new AnnotationInfo("javax.persistence.OneToMany",
                        new AnnotationInfo.StringValueAttribute("mappedBy",
                                getMappedByColumnName(getContextElement())))
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToManyComposition");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @NotNull
    private static String getMappedByColumnName(@NotNull PsiField field) {
        // Uses the same naming as the association fix: an owning class Invoice gives the mappedBy
        // value invoice, and a missing containing class throws NullPointerException.
        String className = EntityPsi.getInstance(Objects.requireNonNull(field.getContainingClass())).getClassName();
        return StringUtil.decapitalize(className);
    }
}
