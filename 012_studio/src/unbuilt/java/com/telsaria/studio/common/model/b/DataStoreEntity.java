/*
 * Entity model tagged with the id of its owning base project and an optional data store name. A
 * blank store name marks the common store, which the store filters in AppProject always include.
 */
package com.telsaria.studio.common.model.b;

import com.telsaria.studio.common.model.EntityModel;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DataStoreEntity extends EntityModel {

    private String dataStoreName;
    private final String baseProjectId;

    public DataStoreEntity(String baseProjectId) {
        super();
        this.baseProjectId = baseProjectId;
    }

    public DataStoreEntity(String baseProjectId, String name, String fqn) {
        super(name, fqn);
        this.baseProjectId = baseProjectId;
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
    public EntityModel copyModel(EntityModel source) {
        // The store name is copied only when the superclass copy is a DataStoreEntity. The final
        // baseProjectId is set only by the constructors and is not touched here.
        EntityModel copy = super.copyModel(source);
        if (!(copy instanceof DataStoreEntity))
            return copy;

        ((DataStoreEntity) copy).setDataStoreName(source.getDataStoreName());

        return copy;
    }

    public boolean isCommonDataStore() {
        return StringUtils.isBlank(dataStoreName);
    }

    public String getBaseProjectId() {
        return baseProjectId;
    }
}
