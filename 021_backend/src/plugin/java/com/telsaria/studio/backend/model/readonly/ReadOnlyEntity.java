/*
 * Gives read-only access to an entity model together with its PSI class. The class is the
 * annotation owner, so inherited annotation queries return the entity's class-level annotations.
 * Navigation methods create new wrappers for parents and attributes, and each new wrapper searches
 * for its own PSI class again.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.WordUtils;

public class ReadOnlyEntity extends HasAnnotation {
    private final Entity entity;
    private Project project;

    public ReadOnlyEntity(Project project, Entity entity) {
        this.entity = entity;
        this.project = project;

        // If the entity search finds nothing, the search is retried by fully qualified name. If
        // both fail, the owner is null and no annotations are reported.
        PsiClass entityClass = EntitySearch.getInstance(project).findEntityPsiClass(entity);
        if (entityClass == null) {
            entityClass = EntitySearch.getInstance(project).findByQualifiedName(entity.getFqn());
        }

        init(entityClass, entity);
    }

    public String getPackageName() {
        return entity.getPackageName();
    }

    public String getClassName() {
        return entity.getClassName();
    }

    public String getName() {
        return entity.getName();
    }

    public String getUncapitalizedClassName() {
        return WordUtils.uncapitalize(entity.getClassName());
    }

    public String getFqn() {
        return entity.getFqn();
    }

    public Entity getEditableObject() {
        return entity;
    }

    public boolean isEmbeddable() {
        return entity.isEmbeddable();
    }

    @Nullable
    public String getCompKeyClassName() {
        com.telsaria.studio.backend.model.Entity compKeyEntity = entity.getCompKeyType();
        return compKeyEntity == null ? null : compKeyEntity.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        com.telsaria.studio.backend.model.Entity compKeyEntity = entity.getCompKeyType();
        return compKeyEntity == null ? null : compKeyEntity.getFqn();
    }

    @Nullable
    private String getGenericIdType() {
        // No id type gives null. For a long or integer identity id, "IdProxy" is returned unless
        // PlatformVersion.platform_6_6_plus is true for the project. Otherwise the id type's own
        // generic type is returned.
        IdType idType = IdTypeHelper.getIdType(entity);
        if (idType == null) {
            return null;
        }

        if ((idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY)
                && !PlatformVersion.platform_6_6_plus(project)) {
            return "IdProxy";
        } else {
            return idType.getGenericType();
        }
    }


    /**
     * The walk starts at this entity, so an entity counts as an inheritor of its own fqn.
     */
    public boolean isDeepInheritor(String fqn) {
        Entity deepEntity = this.entity;
        while (deepEntity != null && !Objects.equals(fqn, deepEntity.getFqn())) {
            deepEntity = deepEntity.getParent();
        }
        return deepEntity != null;

    }

    /**
     * The attribute is looked up on this entity first and then on each ancestor in turn. The
     * wrapper is built with the entity where the attribute is declared, so its PSI field is
     * searched in that entity's class.
     */
    @Nullable
    public ReadOnlyAttribute getAttribute(String name) {
        Entity ancestorWhereAttributeDefined = this.entity;
        EntityAttribute attribute = this.entity.getAttribute(name);
        while (attribute == null && ancestorWhereAttributeDefined != null) {
            ancestorWhereAttributeDefined = ancestorWhereAttributeDefined.getParent();
            // Once the chain ends, ancestorWhereAttributeDefined is null and the loop condition
            // stops the loop.
            if (ancestorWhereAttributeDefined == null) continue;
            attribute = ancestorWhereAttributeDefined.getAttribute(name);
        }
        if (attribute == null) {
            return null;
        }
        return new ReadOnlyAttribute(ancestorWhereAttributeDefined, attribute, project);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        Entity parent = entity.getParent();
        // Each call builds a new wrapper and repeats the class search.
        return parent == null ? null : new ReadOnlyEntity(project, parent);
    }


}
