/*
 * A screen that belongs to a base-project module: it resolves entities through that module's
 * project and resolves file paths through the module itself. setBaseModule must be called before
 * any of these lookups, since each one dereferences baseModule.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

public class BaseScreen extends Screen {
    private BaseModule baseModule;

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    @Override
    public Entity getEntity(String fqn) {
        return baseModule.getBaseProject().getEntity(fqn);
    }

    @Override
    public Path getReferencePath() {
        return baseModule.getReferencePath(reference);
    }

    @Override
    public Path getControllerPath() {
        return baseModule.getClassPath(controllerName);
    }
}
