package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ModuleFile;

/**
 * A tracked event for a {@link ModuleFile}.
 */
public class ZoneEvent extends TrackedModel<ModuleFile> {

    /**
     * Changes are tracked on the given ModuleFile, bound in the super constructor.
     */
    public ZoneEvent(ModuleFile moduleFile, Object source) {
        super(moduleFile, source);
    }
}
