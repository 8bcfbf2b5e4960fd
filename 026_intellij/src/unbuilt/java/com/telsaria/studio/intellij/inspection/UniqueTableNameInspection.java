/*
 * Inspection that reports an entity whose table name is shared with another entity in the same
 * data store. It runs only when the base availability check passes and StudioProject has parsed
 * the project model. isApplyInspection requires a non-blank table from MetadataUtil, then compares
 * that table against the project's entities in the resolved data store. getProblemPsiElement
 * points the report at the name attribute of @Table.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UClass;

public class UniqueTableNameInspection extends AbstractEntityAnnotationInspection {

    @Override
    protected boolean isInspectionAvailable(@NotNull PsiFile file) {
        // The parsed-project check is needed because the uniqueness test reads its entities from
        // the StudioProject model.
        return super.isInspectionAvailable(file)
                && StudioProject.isCubaProjectParsed(file.getProject());
    }

    @Override
    protected PsiElement getProblemPsiElement(@NotNull UClass uc) {
        // Only @Table is consulted, and requireNonNull fails if its name attribute yields no
        // value.
        UAnnotation annotation = uc.findAnnotation("javax.persistence.Table");

        assert annotation != null;
        return Objects.requireNonNull(annotation.findAttributeValue("name")).getSourcePsi();
    }

    @Override
    protected boolean isApplyInspection(@NotNull PsiClass pc) {
        // Blank tables are skipped before the data-store-wide scan.
        return StringUtils.isNotBlank(MetadataUtil.getTable(pc))
                && isTableNameNotUnique(pc);
    }

    @Override
    protected String getProblemDescriptorMessage() {
        return CubaResourceBundle.message("cuba.inspection.uniqueTableName.text");
    }

    private boolean isTableNameNotUnique(@NotNull PsiClass pc) {
        // Entity metadata comes from EntityPsi for the class, and the entity list comes from
        // StudioProject for its project.
        EntityPsi entityPsi = EntityPsi.getInstance(pc);

        DataStore dataStore = entityPsi.getDataStore();
        StudioProject studioProject = StudioProject.getInstance(pc.getProject());

        // entities without an explicit data store belong to the main one
        dataStore = dataStore != null
                ? dataStore
                : studioProject.getMainDataStore();

        // Only entities of the same data store are compared, and the inspected entity is excluded
        // by fully qualified name. For example, two entities mapped to the same table name in
        // different data stores are not reported.
        return studioProject.getProjectEntitiesStreamOf(dataStore)
                .filter(entity -> !Objects.equals(entity.getFqn(), entityPsi.getFqn()))
                .anyMatch(entity -> Objects.equals(entityPsi.getTable(), entity.getTable()));
    }
}
