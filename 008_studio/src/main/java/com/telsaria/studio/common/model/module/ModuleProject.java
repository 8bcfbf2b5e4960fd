/*
 * A Screen bound to a module: entity lookup and the reference and controller paths are resolved
 * through the module and its project. setBaseModule must be called first, because each override
 * dereferences baseModule and throws NullPointerException while it is null.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

public class ModuleProject extends Screen {
    private BaseModule baseModule;

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    @Override
    public Entity getEntity(String fileName) {
        BaseProject baseProject = baseModule.getBaseProject();
        return baseProject.getEntity(fileName);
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
