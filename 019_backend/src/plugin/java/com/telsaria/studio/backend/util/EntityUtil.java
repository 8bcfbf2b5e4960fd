/*
 * Derives persistence facts from entity classes in the IDE code model and gathers the entities a
 * project can use. The single-class helpers read annotations through MetadataUtil and
 * AttributeUtil. findNotEmbeddableEntities walks the StudioProject's own entities first and then
 * those of each base project.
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
    public static String getTableName(@Nullable PsiClass clazz) {
        if (clazz == null)
            return null;
        // Returns null for a null class; otherwise the name attribute of the JPA Table annotation,
        // as MetadataUtil reports it.
        return MetadataUtil.getAnnotationAttribute(clazz, JavaPersistence.TABLE, "name");
    }

    public static Map<String, String> getPersistenceFields(PsiClass entityClass) {
        // A HashMap from field name to column name, so iteration order does not follow field
        // order, and a repeated field name keeps the last column.
        Map<String, String> res = new HashMap<>();
        for (PsiField field : MetadataUtil.getAnnotatedSingleFields(entityClass))
            res.put(field.getName(), AttributeUtil.getColumnName(field));
        return res;
    }

    public static String getPackageName(PsiClass entityClass) {
        String qualifiedName = entityClass.getQualifiedName();
        // Classes without a qualified name, such as anonymous or local ones, give an empty
        // package.
        if (qualifiedName == null)
            return  "";
        return ClassUtil.extractPackageName(qualifiedName);
    }

    public static String getMetaModel(PsiClass entityClass) {
        String entityName = MetadataUtil.getEntityName(entityClass);
        if (entityName == null)
            return "";
        // The prefix ends at the first '$', or if there is none at the first '_': sales$Order and
        // sales_Order both give sales, while Order with neither gives an empty string.
        int idx = entityName.indexOf('$');
        if (idx < 0)
            idx = entityName.indexOf('_');
        if (idx < 0)
            return "";

        return entityName.substring(0, idx);
    }

    public static Set<EntityPsi> findNotEmbeddableEntities(Project project) {
        // A LinkedHashSet keeps insertion order: the project's own entities come before
        // base-project entities, each group sorted by natural order, and a repeat keeps its first
        // position.
        Set<EntityPsi> res = new LinkedHashSet<>();

        StudioProject studioProject = StudioProject.getInstance(project);
        // in module entities
        List<EntityPsi> moduleEntities = new ArrayList<>();
        for (Entity entity : studioProject.getProjectEntities()) {
            if (!entity.isEmbeddable() && entity.getName() != null)
                moduleEntities.add((EntityPsi) entity);
        }
        moduleEntities.stream().sorted().forEach(res::add);

        // entity from base projects
        List<BaseEntity> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseEntity entity : baseProject.getSuitableEntities(studioProject)) {
                // System-level entities are filtered out only for base projects, not for the
                // project's own entities.
                if (!baseProject.isSystemLevelEntity(entity) && !entity.isEmbeddable()
                        && entity.getName() != null) {
                    baseEntities.add(entity);
                }
            }
        }
        baseEntities.stream().sorted().forEach(res::add);

        return res;
    }
}
