/*
 * Wraps a base project together with two values that are worked out once, when the wrapper is
 * made: whether the studio project generates DDL scripts for it, and its entities for one DBMS id.
 * The name, artifact group and system-level check are read from the wrapped project on each call.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class BaseProjectLightWrapper {
    private boolean isGenerateDdlScripts = false;
    private Collection<BaseEntity> entities;
    private BaseProject baseProject;
    
    private BaseProjectLightWrapper(BaseProject baseProject) {
        this.baseProject = baseProject;
    }
    
    /**
     * The only way to build a wrapper. Both cached values are fixed here, so later changes to the
     * studio project's settings or to the base project's entities do not show up in an existing
     * wrapper.
     */
    public static BaseProjectLightWrapper create(BaseProject baseProject, StudioProject studioProject, @Nullable String cubaDbmsId) {
        BaseProjectLightWrapper baseProjectLightWrapper = new BaseProjectLightWrapper(baseProject);
        baseProjectLightWrapper.isGenerateDdlScripts = studioProject.isGenerateDdlScripts(baseProject);
        // Callers get a read-only view, so they cannot add or remove entities through getEntities.
        baseProjectLightWrapper.entities = Collections.unmodifiableCollection(baseProject.getEntitiesOf(cubaDbmsId));

        return baseProjectLightWrapper;
    }

    public boolean isSystemLevel(BaseEntity entity) {
        return baseProject.isSystemLevelEntity(entity);
    }

    public String getArtifactGroup() {
        return baseProject.getArtifactGroup();
    }
    
    public boolean isGenerateDdlScripts() {
        return isGenerateDdlScripts;
    }
    
    public Collection<BaseEntity> getEntities() {
        return entities;
    }

    public String getName() {
        return baseProject.getName();
    }
}
