/*
 * Quick fix that maps an entity field to a database column. Both branches emit a Column annotation
 * named by AttributeUtil. When the field's type matches a project custom datatype that is not
 * flagged as detected by Java type, a MetaProperty annotation naming that datatype is placed ahead
 * of the column annotation. getText inserts the field name into its label.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddJpaAnnotationsFix;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo.StringValueAttribute;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MakeFieldColumnFix extends AddJpaAnnotationsFix<PsiField>
{
    public MakeFieldColumnFix( @NotNull PsiField context ) {
        super(context);
    }

    @Override
    protected AnnotationInfo[] generateAnnotationsInfo( ) {
        // String.valueOf turns the generated column name into the text of the quoted name
        // attribute.
        AnnotationInfo columnAnnotation = new AnnotationInfo("javax.persistence.Column",
                new StringValueAttribute("name",
                        String.valueOf(AttributeUtil.generateAttributeColumnName(getContextNN()))));
        String typeName = getTypeName();
        // A null type name means no datatype needs naming, so only the column annotation is
        // returned.
        return typeName == null ?
                new AnnotationInfo[]{columnAnnotation} :
                new AnnotationInfo[]{
                        new AnnotationInfo("com.telsaria.chile.core.annotations.MetaProperty",
                                new StringValueAttribute("datatype", typeName)),
                        columnAnnotation
                };
    }

    @NotNull
    @Override
    public String getText( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.makeFieldColumn",getContextNN().getName());
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName( ) {
        return CubaResourceBundle.message("cuba.fixes.addJpaAnnotation.familyName");
    }

    @Nullable
    private String getTypeName( ) {
        Project project = getContextNN().getProject();
        PsiType type = getContextNN().getType();
        // Loads every custom datatype of the field's project and keeps the first whose FQN equals
        // the field type's canonical text. For example, a field typed com.example.Money matches a
        // datatype with that FQN.
        CustomDatatype datatype = StreamEx.of(DatatypeManager.getInstance(project).loadAllCustomDatatypes())
                .findFirst(dt -> dt.getFqn().equals(type.getCanonicalText()))
                .orElse(null);
        // No match, or a match flagged as detected by Java type, yields null; otherwise the
        // datatype's own name becomes the MetaProperty value.
        return datatype == null || datatype.isDetectedByJavaType() ? null : datatype.getDatatypeName();
    }
}
