/*
 * Carries the inputs for creating an entity class as final fields, each set once in a constructor:
 * class name, target package, id type, id attribute name and length, parent entity, composite key
 * entity and an optional data store. Consumers read the fields directly, and getDataStoreNN turns
 * an absent store into the project's main data store, so code that needs a store never has to
 * handle null.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityCreationInfo {
    @NotNull
    public final String className;
    @Nullable
    public final IdTypeHelper.IdType idType;
    @Nullable
    public final Entity parentEntity;
    @Nullable
    public final String idAttributeName;
    /**
     * The id attribute length is kept as the text it was given; nothing here parses it to a
     * number.
     */
    @Nullable
    public final String idAttributeLength;
    @NotNull
    public final String targetPackage;
    @Nullable
    public final Entity compositeKeyEntity;

    /**
     * The data store chosen for the entity; null leaves the choice to the project's main store.
     */
    @Nullable
    public final DataStore dataStore;

    /**
     * Seven-argument form for callers with no store choice; it fixes dataStore to null, so
     * getDataStoreNN later yields studioProject.getMainDataStore().
     */
    public EntityCreationInfo(@NotNull String className, @NotNull String targetPackage,
                              @Nullable IdTypeHelper.IdType idType, @Nullable Entity parentEntity,
                              @Nullable String idAttributeName, @Nullable String idAttributeLength, @Nullable Entity compositeKeyEntity) {
        this.targetPackage = targetPackage;
        this.idType = idType;
        this.className = className;
        this.parentEntity = parentEntity;
        this.idAttributeName = idAttributeName;
        this.idAttributeLength = idAttributeLength;
        this.compositeKeyEntity = compositeKeyEntity;
        this.dataStore = null;
    }

    /**
     * Makes the same assignments as the seven-argument constructor plus the store; passing null
     * here gives the same fallback as the other constructor.
     */
    public EntityCreationInfo(@NotNull String className, @NotNull String targetPackage,
                              @Nullable IdTypeHelper.IdType idType, @Nullable Entity parentEntity,
                              @Nullable String idAttributeName, @Nullable String idAttributeLength, @Nullable Entity compositeKeyEntity,
                              @Nullable DataStore dataStore) {
        this.targetPackage = targetPackage;
        this.idType = idType;
        this.className = className;
        this.parentEntity = parentEntity;
        this.idAttributeName = idAttributeName;
        this.idAttributeLength = idAttributeLength;
        this.compositeKeyEntity = compositeKeyEntity;
        this.dataStore = dataStore;
    }

    /**
     * The chosen data store, or the project's main data store when none was chosen.
     */
    @NotNull
    public DataStore getDataStoreNN(@NotNull StudioProject studioProject) {
        return dataStore != null ? dataStore : studioProject.getMainDataStore();
    }
}
