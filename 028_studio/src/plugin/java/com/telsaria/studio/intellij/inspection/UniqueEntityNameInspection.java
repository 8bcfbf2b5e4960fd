/*
 * Flags an entity class whose entity name is also used by another entity in the project, marking
 * the name attribute of its Entity or MetaClass annotation. The base class decides when to call
 * isApplyInspection and getProblemPsiElement. isApplyInspection rules out blank names before the
 * project-wide search runs.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class UniqueEntityNameInspection extends AbstractEntityAnnotationInspection {

    @Override
    protected String getProblemDescriptorMessage() {
        return CubaResourceBundle.message("cuba.inspection.uniqueEntityName.text");
    }

    @Override
    protected PsiElement getProblemPsiElement(@NotNull PsiClass psiClass) {
        // requireNonNull fails fast if neither annotation is present. The attribute returned below
        // is null when name is not written explicitly on the annotation.
        PsiAnnotation entityAnnotation = AnnotationUtil.findAnnotation(psiClass,
                "javax.persistence.Entity", "com.telsaria.chile.core.annotations.MetaClass");

        PsiElement memberValue = AnnotationUtil.findDeclaredAttribute(
                Objects.requireNonNull(entityAnnotation),
                "name");
        return memberValue;
    }

    @Override
    protected boolean isApplyInspection(@NotNull Project project, @NotNull PsiClass psiClass) {
        return StringUtils.isNotBlank(MetadataUtil.getEntityName(psiClass)) && isEntityNameNotUnique(project, psiClass);
    }

    /**
     * The class itself is left out by comparing qualified names, and any other entity with an
     * equal name makes this true. For example, two classes both named sales_Order make this true
     * for each of them, so both get flagged.
     */
    private boolean isEntityNameNotUnique(@NotNull Project project, @NotNull PsiClass psiClass) {
        String name = MetadataUtil.getEntityName(psiClass);

        return EntitySearch.getInstance(project)
                .getEntities(ProjectScope.getProjectScope(project))
                .stream()
                .filter(clazz -> !Objects.equals(clazz.getQualifiedName(), psiClass.getQualifiedName()))
                .anyMatch(clazz -> Objects.equals(MetadataUtil.getEntityName(clazz), name));
    }
}
