/*
 * Screen descriptor belonging to a project module. Entity lookup and path resolution are passed on
 * to the owning base module and its project. setBaseModule must be called before any of these
 * overrides, because each one dereferences baseModule.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.common.model.EditableScreen;
import com.telsaria.studio.common.model.EntityDescriptor;

import java.nio.file.Path;

public class ProjectModuleDescriptor extends EditableScreen {
    private BaseModule baseModule;

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    @Override
    public EntityDescriptor findEntity(String name) {
        return baseModule.getBaseProject().findEntity(name);
    }

    /**
     * Resolves the inherited reference field through the module, so the result is relative to that
     * module.
     */
    @Override
    public Path getReferencePath() {
        return baseModule.resolveReferencePath(reference);
    }

    @Override
    public Path getControllerPath() {
        return baseModule.resolveControllerPath(controllerName);
    }
}
