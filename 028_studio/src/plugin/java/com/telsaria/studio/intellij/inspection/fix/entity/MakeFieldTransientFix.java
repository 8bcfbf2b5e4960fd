/*
 * Quick fix that marks an entity field as a non-persistent meta property by adding @MetaProperty
 * and, depending on the owning entity, @Transient. generateAnnotationsInfo resolves the entity
 * from the field's class and asks getTypeName for a custom datatype name. The base class applies
 * the returned annotations.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MakeFieldTransientFix extends AddJpaAnnotationsFix<PsiField> {

    public MakeFieldTransientFix(@NotNull PsiField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        // requireNonNull throws if the field has no containing class, so the fix assumes the field
        // is declared inside a class.
        Entity entity = EntityPsi.getInstance(Objects.requireNonNull(getContextNN().getContainingClass()));
        String datatypeName = getTypeName();

        AnnotationInfo metaPropertyAnnotation;
        // With no datatype name, @MetaProperty is added bare; otherwise its datatype attribute
        // carries the custom datatype's name.
        if (datatypeName == null) {
            metaPropertyAnnotation = new AnnotationInfo("com.telsaria.chile.core.annotations.MetaProperty");
        } else {
            metaPropertyAnnotation = new AnnotationInfo("com.telsaria.chile.core.annotations.MetaProperty",
                    new AnnotationInfo.StringValueAttribute("datatype", datatypeName));
        }

        // @Transient is added only when the entity is not a meta class or is embeddable; other
        // meta-class entities get @MetaProperty alone.
        if (!entity.isMetaClass() || entity.isEmbeddable()) {
            return new AnnotationInfo[] {
                    new AnnotationInfo("javax.persistence.Transient"),
                    metaPropertyAnnotation
            };
        }
        return new AnnotationInfo[] {
                metaPropertyAnnotation
        };
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.makeFieldTransient", getContextNN().getName());
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @Nullable
    private String getTypeName() {
        Project project = getContextNN().getProject();
        PsiType type = getContextNN().getType();

        // Compares the field's canonical type text with each custom datatype's fully qualified
        // name and takes the first match, or null when none match.
        CustomDatatype customDatatype = StreamEx.of(DatatypeManager.getInstance(project).loadAllCustomDatatypes())
                .findFirst(dt -> dt.getFqn().equals(type.getCanonicalText()))
                .orElse(null);

        // A name is returned only for a datatype not detected by Java type, so fields whose
        // datatype is detected that way get no datatype attribute.
        if (customDatatype != null && !customDatatype.isDetectedByJavaType()) {
            return customDatatype.getDatatypeName();
        }

        return null;
    }
}
