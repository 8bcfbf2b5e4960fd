/*
 * Keeps one replaceable Module reference. The constructor sets it, getContext reads it and
 * setContext swaps it, with null stored as given.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

/**
 * Holds a reference to a {@link Module}.
 */
public class ContextHolder {

    private Module context;

    public ContextHolder(Module context) {
        this.context = context;
    }

    public Module getContext() {
        return context;
    }

    public void setContext(Module context) {
        this.context = context;
    }
}
