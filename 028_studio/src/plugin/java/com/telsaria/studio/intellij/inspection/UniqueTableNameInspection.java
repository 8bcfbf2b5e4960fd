/*
 * Flags an entity whose table name is shared by another entity in the same data store, marking the
 * name attribute of its Table annotation. It runs only once the project model is parsed, because
 * the uniqueness search reads entities from StudioProject. Two entities with the same table name
 * in different data stores are not reported.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class UniqueTableNameInspection extends AbstractEntityAnnotationInspection {

    /**
     * Adds a parsed-project requirement on top of the base availability check, because
     * isTableNameNotUnique reads the parsed model.
     */
    @Override
    protected boolean isInspectionAvailable(@NotNull PsiFile file, @NotNull Project project) {
        return super.isInspectionAvailable(file, project)
                && StudioProject.isCubaProjectParsed(project);
    }

    @Override
    protected PsiElement getProblemPsiElement(@NotNull PsiClass psiClass) {
        // Fails fast with an exception if the class carries no Table annotation.
        PsiAnnotation entityAnnotation = AnnotationUtil.findAnnotation(psiClass,
                "javax.persistence.Table");

        PsiElement memberValue = AnnotationUtil.findDeclaredAttribute(
                Objects.requireNonNull(entityAnnotation),
                "name");
        return memberValue;
    }

    @Override
    protected boolean isApplyInspection(@NotNull Project project, @NotNull PsiClass psiClass) {
        return StringUtils.isNotBlank(MetadataUtil.getTable(psiClass)) && isTableNameNotUnique(project, psiClass);
    }

    @Override
    protected String getProblemDescriptorMessage() {
        return CubaResourceBundle.message("cuba.inspection.uniqueTableName.text");
    }

    /**
     * The comparison works on EntityPsi tables and fully qualified names, so the class excludes
     * itself by fqn. A blank table was already ruled out by isApplyInspection before this runs.
     */
    private boolean isTableNameNotUnique(@NotNull Project project, @NotNull PsiClass psiClass) {
        EntityPsi entityPsi = EntityPsi.getInstance(psiClass);
        DataStore dataStore = entityPsi.getDataStore();

        StudioProject studioProject = StudioProject.getInstance(project);

        // entities without an explicit data store belong to the main one
        return studioProject
                .getEntitiesStreamOf(dataStore == null ? studioProject.getMainDataStore() : dataStore)
                .filter(clazz -> !Objects.equals(clazz.getFqn(), entityPsi.getFqn()))
                .anyMatch(clazz -> Objects.equals(entityPsi.getTable(), clazz.getTable()));
    }
}
