/*
 * Quick fix that makes an entity field embedded. The constructor resolves the field's class type
 * to the referenced Entity once. generateAnnotationsInfo then builds Embedded, EmbeddedParameters
 * with nullAllowed = false, and AttributeOverrides holding one AttributeOverride per attribute of
 * that entity, each mapped to a column name prefixed with the field name.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.AnnotationValueAttribute;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.ArrayValueAttribute;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.BooleanValueAttribute;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.StringValueAttribute;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.util.ArrayUtil;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class MakeFieldEmbeddedFix  extends AddJpaAnnotationsFix<PsiField>
{
    /**
     * Entity resolved from the field's type in the constructor and reused by
     * generateAnnotationsInfo and getAttributeOverrides.
     */
    private Entity refEntity;

    public MakeFieldEmbeddedFix( @NotNull PsiField field ) {
        super(field);
        // The cast assumes the field has a class type, and requireNonNull throws if that type does
        // not resolve to a class, so construction fails before any annotation is built.
        refEntity = EntityPsi.getInstance(Objects.requireNonNull(((PsiClassType) getContextNN().getType()).resolve()));
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo( ) {
        AnnotationInfo[] infos = {
                new AnnotationInfo("javax.persistence.Embedded"),
                new AnnotationInfo("com.telsaria.cuba.core.entity.annotation.EmbeddedParameters",
                        new BooleanValueAttribute("nullAllowed", false)),
                new AnnotationInfo("javax.persistence.AttributeOverrides",
                        new ArrayValueAttribute(getAttributeOverrides(getContextNN())))
        };
        // An embedded type without attributes needs no @AttributeOverrides
        return refEntity.getAttributes().isEmpty() ? ArrayUtil.remove(infos, infos.length - 1) : infos;
    }

    @NotNull
    @Override
    public String getText( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.makeFieldEmbedded",getContextNN().getName());
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    private AnnotationInfo[] getAttributeOverrides( @NotNull PsiField field ) {
        // For a field named address and an attribute city this yields
        // @javax.persistence.AttributeOverride(name = "city", column =
        // @javax.persistence.Column(name = "ADDRESS_CITY")), with a comma and newline between the
        // two attributes. The order follows refEntity.getAttributes().
        return StreamEx.of(refEntity.getAttributes()).map(attr -> {
            return new AnnotationInfo("javax.persistence.AttributeOverride",
                    new StringValueAttribute("name", attr.getName()),
                    new AnnotationValueAttribute("column",
                            new AnnotationInfo("javax.persistence.Column",
                                    new StringValueAttribute("name",
                                            Objects.requireNonNull(field.getName()).toUpperCase() + "_" + attr.getName().toUpperCase()))));
        }).toArray(AnnotationInfo[]::new);
    }
}
