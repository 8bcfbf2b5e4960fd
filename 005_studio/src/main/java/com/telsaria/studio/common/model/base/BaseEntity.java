/*
 * Entity that belongs to a base project, carrying a fixed project id and name plus an optional
 * data store name. A null, empty or blank data store name means the common data store. copyFrom
 * carries the store name over when the copied result is a BaseEntity.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Entity;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class BaseEntity extends Entity {

    private String dataStoreName;
    private final String baseProjectId;
    private final String baseProjectName;

    public BaseEntity(String baseProjectId, String baseProjectName) {
        this.baseProjectId = baseProjectId;
        this.baseProjectName = baseProjectName;
    }

    public BaseEntity(String baseProjectId, String baseProjectName, String className, String packageName) {
        super(className, packageName);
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

    /**
     * Relies on the superclass copy first; the data store name is copied only when that result is
     * a BaseEntity, since other Entity types have no setter for it.
     */
    @Override
    public Entity copyFrom(Entity other) {
        Entity entity = super.copyFrom(other);
        if (!(entity instanceof BaseEntity)) {
            return entity;
        }
        ((BaseEntity) entity).setDataStoreName(other.getDataStoreName());
        return entity;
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
