/*
 * Screen subtype that passes file, entity and path resolution to an attached BaseModule and the
 * project that owns it.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

public class ModuleProject extends Screen {

    /**
     * Must be set through setBaseModule before any of the overridden methods run, since each one
     * dereferences it directly.
     */
    private BaseModule baseModule;

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    @Override
    public ClassMetadata resolveFile(String content) {
        return baseModule.getBaseProject().findEntity(content);
    }

    @Override
    public Path getReferencePath() {
        return baseModule.resolveSrcPath(reference);
    }

    @Override
    public Path getControllerPath() {
        return baseModule.resolveJavaSourcePath(controllerName);
    }
}
