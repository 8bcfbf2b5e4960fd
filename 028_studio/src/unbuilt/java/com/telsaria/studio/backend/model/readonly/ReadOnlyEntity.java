/*
 * Read-only view of an entity that binds its PSI class for annotation queries and wraps related
 * model objects with the project. The constructor looks the class up through EntityParser, then
 * through the qualified-name index, and passes the result to init. getAttribute and getParent
 * return new ReadOnlyAttribute and ReadOnlyEntity wrappers, and the inheritance helpers walk the
 * getParent chain.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.ed.EntityParser;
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
        PsiClass psiOwner = EntityParser.getInstance(project).getEntityPsiClass(entity);

        if (psiOwner == null) {
            // fall back to the index search by qualified name
            psiOwner = EntitySearch.getInstance(project).findByQualifiedName(entity.getFqn());
        }
        init(psiOwner, entity);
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
        // Lower-cases the first letter of the class name, so "OrderLine" becomes "orderLine".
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
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType == null ? null : compKeyType.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType == null ? null : compKeyType.getFqn();
    }

    @Nullable //return null if the entity id type can't be determined
    private String getGenericIdType() {
        IdType idType = IdTypeHelper.getIdType(entity);

        if (idType == null) {
            return null;
        }

        // Identity-based long and integer ids map to their generic type only when
        // PlatformVersion.platform_6_6_plus holds for the project; otherwise they get "IdProxy".
        if (idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY) {
            return PlatformVersion.platform_6_6_plus(project) ? idType.getGenericType() : "IdProxy";
        } else {
            return idType.getGenericType();
        }
    }

    /**
     * Starts with this entity itself, so its own fqn gives true; otherwise it walks the parents
     * until one matches or the chain ends.
     */
    public boolean isDeepInheritor(String fqn) {
        Entity entity = this.entity;

        while (entity != null && !Objects.equals(fqn, entity.getFqn())) {
            entity = entity.getParent();
        }

        return entity != null;
    }

    /**
     * Searches this entity and then each ancestor for the name, and passes the entity that
     * declares the attribute as the owner; an "id" declared on a parent is returned with that
     * parent as owner, so its field lookup runs against the parent's class.
     */
    @Nullable
    public ReadOnlyAttribute getAttribute(String name) {
        Entity owner = entity;
        EntityAttribute attribute = entity.getAttribute(name);
        while (attribute == null && owner != null) {
            owner = owner.getParent();
            if (owner != null) {
                attribute = owner.getAttribute(name);
            }
        }
        if (attribute == null) {
            return null;
        }
        return new ReadOnlyAttribute(owner, attribute, project);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        Entity parent = entity.getParent();
        return parent == null ? null : new ReadOnlyEntity(project, parent);
    }
}
