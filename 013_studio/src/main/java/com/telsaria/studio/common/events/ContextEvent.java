package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * A model object that represents a {@link Module} property.
 */
public class ContextEvent extends TrackedModel<Module> {

    /**
     * Holds the same Module passed to the superclass, so it matches getObject() as constructed.
     */
    private final Module context;

    public ContextEvent(Module context, Object source) {
        super(context, source);
        this.context = context;
    }

    public Module getContext() {
        return context;
    }
}
