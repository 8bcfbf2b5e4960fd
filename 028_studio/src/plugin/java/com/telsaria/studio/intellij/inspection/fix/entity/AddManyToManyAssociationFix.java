/*
 * Quick fix that turns an entity field into a many-to-many association by describing @JoinTable
 * and @ManyToMany for the base AddJpaAnnotationsFix. The join table name and both join-column
 * names are derived from two entities: the field's containing class and the class the field
 * references. Each naming helper throws NullPointerException if the field has no containing class
 * or its referenced class cannot be resolved.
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

public class AddManyToManyAssociationFix extends AddJpaAnnotationsFix<PsiField> {
    public AddManyToManyAssociationFix(@NotNull PsiField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        // JoinTable comes first, and its joinColumns and inverseJoinColumns each nest a single
        // JoinColumn. For example, a field in entity Order that references Product gets the
        // joinColumns name ORDER_ID and the inverseJoinColumns name PRODUCT_ID.
        return new AnnotationInfo[] {
                new AnnotationInfo("javax.persistence.JoinTable",
                        new AnnotationInfo.StringValueAttribute("name", getJoinTableName(getContextNN())),
                        new AnnotationInfo.AnnotationValueAttribute("joinColumns",
                                new AnnotationInfo("javax.persistence.JoinColumn",
                                        new AnnotationInfo.StringValueAttribute("name", getJoinColumnName(getContextNN())))),
                        new AnnotationInfo.AnnotationValueAttribute("inverseJoinColumns",
                                new AnnotationInfo("javax.persistence.JoinColumn",
                                        new AnnotationInfo.StringValueAttribute("name", getInverseJoinColumnName(getContextNN()))))
                        ),
                new AnnotationInfo("javax.persistence.ManyToMany")
        };
    }

    @Override
    @NotNull
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.addManyToManyAssociation");
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    private static String getJoinTableName(@NotNull PsiField context) {
        // The table name is delegated to EntityDesignHelper, which receives both entities and the
        // project's StudioProject, so it follows whatever naming that helper applies.
        return EntityDesignHelper.generateJoinTableName(EntityPsi.getInstance(Objects.requireNonNull(context.getContainingClass())),
                EntityPsi.getInstance(Objects.requireNonNull(AttributeUtil.getReferencedClass(context))),
                StudioProject.getInstance(context.getProject()));
    }

    @NotNull
    private static String getJoinColumnName(@NotNull PsiField context)   {
        // Owning-side column: the containing entity's class name in upper case plus _ID, with no
        // separator between words. So OrderLine becomes ORDERLINE_ID.
        return EntityPsi.getInstance(Objects.requireNonNull(context.getContainingClass())).getClassName()
                .toUpperCase() + "_ID";
    }

    @NotNull
    private static String getInverseJoinColumnName(@NotNull PsiField context) {
        // Inverse-side column: the entity resolved by AttributeUtil.getReferencedClass, named the
        // same way as the owning-side column.
        return EntityPsi.getInstance(Objects.requireNonNull(AttributeUtil.getReferencedClass(context))).getClassName()
                .toUpperCase() + "_ID";
    }
}
