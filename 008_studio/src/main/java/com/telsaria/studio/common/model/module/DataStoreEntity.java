/*
 * A model entity that may be tied to a named data store or else falls back to the common store;
 * copyFrom carries the store name across copies.
 */
package com.telsaria.studio.common.model.module;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DataStoreEntity extends com.telsaria.studio.common.model.Entity {

    private String dataStoreName;

    public DataStoreEntity() {
    }

    public DataStoreEntity(String name, String fqn) {
        super(name, fqn);
    }

    @Nullable
    @Override
    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    @Override
    public com.telsaria.studio.common.model.Entity copyFrom(com.telsaria.studio.common.model.Entity targetEntity) {
        com.telsaria.studio.common.model.Entity entity = super.copyFrom(targetEntity);
        // If the superclass copy is not a DataStoreEntity, it is returned as is and no store name
        // is set.
        if(!(entity instanceof DataStoreEntity))
            return entity;

        DataStoreEntity dataStoreEntity = (DataStoreEntity) entity;
        dataStoreEntity.setDataStoreName(targetEntity.getDataStoreName());

        return dataStoreEntity;
    }

    /**
     * Null, empty and whitespace-only names all count as common, so an entity made with the
     * no-argument constructor belongs to the common store.
     */
    public boolean isCommonDataStore() {
        return StringUtils.isBlank(dataStoreName);
    }
}
