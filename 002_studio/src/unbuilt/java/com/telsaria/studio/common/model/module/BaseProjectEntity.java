/*
 * Extends ClassDescriptor with the id and name of the entity's base project, both fixed at
 * construction, plus an optional data store name. A blank data store name marks the entity as
 * common, and AppModule's entity filters always include common entities.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.ClassDescriptor;

import org.apache.commons.lang.StringUtils;

import javax.annotation.Nullable;

public class BaseProjectEntity extends ClassDescriptor {
    private String dataStoreName;
    private final String baseProjectId;
    private final String baseProjectName;

    public BaseProjectEntity(String baseProjectId, String baseProjectName) {
        this.baseProjectId = baseProjectId;
        this.baseProjectName = baseProjectName;
    }

    public BaseProjectEntity(String baseProjectId, String baseProjectName, String parentPackage, String content) {
        super(parentPackage, content);
        this.baseProjectId = baseProjectId;
        this.baseProjectName = baseProjectName;
    }

    @Nullable
    @Override
    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    /**
     * Runs the parent copy first; when that returns a BaseProjectEntity, the source's data store
     * name is set on it, otherwise the parent result is returned as is.
     */
    @Override
    public ClassDescriptor copyFrom(ClassDescriptor src) {
        ClassDescriptor cd = super.copyFrom(src);
        if (!(cd instanceof BaseProjectEntity)) {
            return cd;
        }
        BaseProjectEntity result = (BaseProjectEntity) cd;
        result.setDataStoreName(src.getDataStoreName());
        return result;
    }

    /**
     * Null, empty and whitespace-only names all count as the common store.
     */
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
