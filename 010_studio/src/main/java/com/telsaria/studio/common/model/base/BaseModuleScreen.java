/*
 * Screen variant that resolves its entity lookup, reference path and controller path through the
 * owning base module and that module's project, not through the screen itself.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Screen;

import java.nio.file.Path;

public class BaseModuleScreen extends Screen {
    private BaseModule baseModule;

    public BaseModule getBaseModule() {
        return baseModule;
    }

    public void setBaseModule(BaseModule baseModule) {
        this.baseModule = baseModule;
    }

    @Override
    public Entity getEntity(String code) {
        // Requires setBaseModule to have been called first; with no module set, all three
        // overrides throw NullPointerException.
        return baseModule.getBaseProject().getEntity(code);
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
