/*
 * Static helpers that read persistence metadata from PSI classes: the table name, a
 * field-to-column map, the package, and the entity-name prefix before a separator. It also lists
 * the named, non-embeddable entities of the project followed by those of its base projects.
 * Annotation reading is delegated to MetadataUtil and AttributeUtil.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.util.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class EntityUtil {

    @Nullable
    public static String getTableName (PsiClass pc) {
        return pc != null ? MetadataUtil.getAnnotationAttribute(pc, JavaPersistence.TABLE, "name") : null;
    }

    /**
     * Keys are field names and values are column names from AttributeUtil. A repeated field name
     * keeps the last column, and the HashMap keeps no order.
     */
    public static Map<String, String> getPersistenceFields(PsiClass pc) {
        Map<String, String> fields = new HashMap<>();
        PsiField[] persistenceFields = MetadataUtil.getAnnotatedSingleFields(pc);
        for (PsiField field : persistenceFields) {
            fields.put(field.getName(), AttributeUtil.getColumnName(field));
        }
        return fields;
    }

    public static String getPackageName(PsiClass pc) {
        String qualifiedName = pc.getQualifiedName();
        // A class with no qualified name yields an empty package name instead of failing.
        if (qualifiedName == null) {
            return "";
        }
        else {
            return ClassUtil.extractPackageName(qualifiedName);
        }
    }

    public static String getMetaModel(PsiClass pc) {
        String entityName = MetadataUtil.getEntityName(pc);
        if (entityName == null) {
            return "";
        }
        // The prefix ends at the first '$', or at the first '_' if there is no '$'. For example,
        // sales$Order and sales_Order both give sales, a_b$C gives a_b, and Order gives an empty
        // string.
        int dolIx = entityName.indexOf('$');
        if (dolIx < 0) {
            dolIx = entityName.indexOf('_');
        }
        if (dolIx < 0) {
            return "";
        }
        else {
            return entityName.substring(0, dolIx);
        }
    }

    public static Set<EntityPsi> findNotEmbeddableEntities(Project project) {

        LinkedHashSet<EntityPsi> result = new LinkedHashSet<>();
        List<EntityPsi> allEntities = new ArrayList<>();

        StudioProject studioProject = StudioProject.getInstance(project);

        for (Entity entity : studioProject.getEntities()) {
            if (!entity.isEmbeddable() && entity.getName() != null) {
                // Assumes each such project entity is an EntityPsi; otherwise the cast throws
                // ClassCastException.
                allEntities.add((EntityPsi) entity);
            }
        }
        // Own entities are added first, in sorted order. The LinkedHashSet keeps that order and
        // drops any later equal entry.
        allEntities.stream().sorted().forEach(result::add);

        allEntities = new ArrayList<>();
        List<BaseProject> baseProjects = studioProject.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            for (BaseEntity entity : baseProject.getSuitableEntities(studioProject)) {
                // For base projects, system-level entities are excluded in addition to embeddable
                // and unnamed ones.
                if (!baseProject.isSystemLevelEntity(entity) && !entity.isEmbeddable() && entity.getName() != null) {
                    allEntities.add(entity);
                }
            }
        }
        // Base-project entities are sorted among themselves and appended after all own entities.
        allEntities.stream().sorted().forEach(result::add);

        return result;
    }
}
