/*
 * Wraps one Module reference that the constructor sets and setContext can later replace. Nothing
 * is checked, so a null reference is kept as is.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * Encapsulates a reference to a {@link Module}.
 */
public class ContextRef {

    private Module context;

    public ContextRef(Module context) {
        this.context = context;
    }

    public Module getContext() {
        return context;
    }

    public void setContext(Module context) {
        this.context = context;
    }
}
