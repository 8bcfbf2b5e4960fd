/*
 * Presents an entity descriptor to templates. Names and the FQN are read straight from it, and the
 * composite key's names are also available when the entity has one.
 */
package com.telsaria.studio.common.model.wrappers;

import com.telsaria.studio.backend.entity.IdTypeResolver;
import com.telsaria.studio.backend.entity.ColumnType;
import com.telsaria.studio.common.model.EntityDescriptor;

import javax.annotation.Nullable;

import org.apache.commons.lang.WordUtils;

public class EntityWrapper {
    private final EntityDescriptor editableObject;

    public EntityWrapper(EntityDescriptor editableObject) {
        this.editableObject = editableObject;
    }

    public String getPackageName() {
        return editableObject.getPackageName();
    }

    public String getClassName() {
        return editableObject.getClassName();
    }

    public String getName() {
        return editableObject.getName();
    }

    /**
     * Lower-cases only the first letter, so "Customer" becomes "customer".
     */
    public String getUncapitalizedClassName() {
        return WordUtils.uncapitalize(editableObject.getClassName());
    }

    public String getFqn() {
        return editableObject.getFqn();
    }

    public EntityDescriptor getEditableObject() {
        return editableObject;
    }

    /**
     * Returns null when the entity has no composite key type, and otherwise that key type's simple
     * class name; getCompKeyFqn follows the same rule with the fully qualified name.
     */
    @Nullable
    public String getCompKeyClassName() {
        EntityDescriptor compKeyType = editableObject.getCompKeyType();

        return compKeyType == null ? null : compKeyType.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        EntityDescriptor compKeyType = editableObject.getCompKeyType();

        return compKeyType == null ? null : compKeyType.getFqn();
    }

    /**
     * Asks the id type resolver for the entity's id column type and returns its type name, or null
     * when no type is resolved.
     */
    @Nullable
    private String getGenericIdType() {
        ColumnType columnType = IdTypeResolver.resolveIdType(editableObject);

        return columnType == null ? null : columnType.getTypeName();
    }
}
