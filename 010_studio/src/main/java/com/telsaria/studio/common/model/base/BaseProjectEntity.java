/*
 * Adds to the shared entity model the id and name of the base project an entity comes from, plus
 * an optional data store name. A null or blank store name marks the entity as belonging to the
 * common data store. Copying an entity carries the store name across as well.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Entity;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class BaseProjectEntity extends Entity {

    /**
     * Stays null until setDataStoreName is called; null and blank both count as the common store
     * in isCommonDataStore.
     */
    private String dataStoreName;

    private final String baseProjectId;
    private final String baseProjectName;

    public BaseProjectEntity(String baseProjectId, String baseProjectName) {
        this.baseProjectId = baseProjectId;
        this.baseProjectName = baseProjectName;
    }

    public BaseProjectEntity(String baseProjectId, String baseProjectName, String className, String _package) {
        super(className, _package);
        this.baseProjectId = baseProjectId;
        this.baseProjectName = baseProjectName;
    }

    @Override
    @Nullable
    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    @Override
    public Entity copyFrom(Entity entity) {
        // The superclass builds the copy. The store name is copied from the source only when that
        // copy is a BaseProjectEntity; otherwise the copy is returned as the superclass made it.
        Entity newEntity = super.copyFrom(entity);
        if (!(newEntity instanceof BaseProjectEntity))
            return newEntity;

        BaseProjectEntity baseProjectEntity = (BaseProjectEntity) newEntity;
        baseProjectEntity.setDataStoreName(entity.getDataStoreName());
        return baseProjectEntity;
    }

    public boolean isCommonDataStore() {
        return StringUtils.isBlank(dataStoreName);
    }

    public String getBaseProjectId() {
        return baseProjectId;
    }

    public String getBaseProjectName() {
        return baseProjectName;
    }
}
