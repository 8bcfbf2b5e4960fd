/*
 * Quick fix that marks an entity collection field as the inverse side of a one-to-many association
 * by describing a single @OneToMany with mappedBy for the base AddJpaAnnotationsFix. The mappedBy
 * value is not looked up in the target entity. It is derived from the owning entity's class name,
 * so it names an attribute on the other side only when that entity has a field named after the
 * owner.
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

public class AddOneToManyAssociationFix extends AddJpaAnnotationsFix<PsiField> {
    public AddOneToManyAssociationFix(@NotNull PsiField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.OneToMany",
                        new AnnotationInfo.StringValueAttribute("mappedBy", getMappedByColumnName(getContextNN())))
        };
    }

    @Override
    @NotNull
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addOneToManyAssociation");
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    private static String getMappedByColumnName(@NotNull PsiField context) {
        // StringUtil.decapitalize lowers only the first character, so class Order gives mappedBy
        // order and OrderLine gives orderLine. A field with no containing class throws
        // NullPointerException.
        return StringUtil.decapitalize(EntityPsi.getInstance(Objects.requireNonNull(context.getContainingClass())).getClassName());
    }
}
