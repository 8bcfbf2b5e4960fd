/*
 * Maps a plain entity field to a database column by supplying a Column annotation. It also adds a
 * MetaProperty with a datatype when the field's type matches a project custom datatype that is not
 * detected by its Java type. generateAnnotationsInfo computes the column name with AttributeUtil
 * and asks getTypeName, which scans the project's custom datatypes, for the optional datatype
 * name. getText puts the field name into the fix label.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UField;

public class MakeFieldColumnFix extends AddJpaAnnotationsFix {
    public MakeFieldColumnFix(@NotNull UField context) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo() {
        AnnotationInfo column = new AnnotationInfo("javax.persistence.Column",
                new AnnotationInfo.StringValueAttribute("name",
                        String.valueOf(AttributeUtil.generateAttributeColumnName((PsiField) getContextElement().getJavaPsi()))));
        String typeName = getTypeName();
        // When a datatype name is found, MetaProperty comes before Column in the returned array;
        // otherwise the array holds Column alone.
        return typeName == null ?
                new AnnotationInfo[] {column} :
                new AnnotationInfo[] {
                        new AnnotationInfo("com.telsaria.chile.core.annotations.MetaProperty", new AnnotationInfo.StringValueAttribute("datatype", typeName)),
                        column
                };
    }

    @NotNull
    @Override
    public String getText() {
        // Without a context element there is no field name to format into the label, so an empty
        // string is returned instead.
        if (getContextElement() == null) {
            return "";
        }
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.makeFieldColumn", getContextElement().getName());
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    /**
     * Returns the name of a custom datatype matching the field type, unless that datatype is
     * detected by its Java type anyway.
     */
    @Nullable
    private String getTypeName() {
        Project project = getContextElement().getProject();
        PsiType type = getContextElement().getType();

        // Takes the first custom datatype whose fully qualified name equals the field type's
        // canonical text; the comparison is exact, so generic or array types must match in full.
        CustomDatatype datatype = StreamEx.of(DatatypeManager.getInstance(project).loadAllCustomDatatypes())
                .findFirst(datatype1 -> datatype1.getFqn().equals(type.getCanonicalText()))
                .orElse(null);
        // With no matching datatype, or one flagged as detected by its Java type, the method
        // returns null and generateAnnotationsInfo emits only Column.
        if (datatype != null && !datatype.isDetectedByJavaType()) {
            return datatype.getDatatypeName();
        }
        return null;
    }
}
