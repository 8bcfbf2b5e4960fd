/*
 * Holds one ComponentContext given at construction and returns it unchanged. Only same-package
 * code can construct one.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.ComponentContext;

public class ComponentHolder {

    private final ComponentContext wrapped;

    ComponentHolder(ComponentContext c) {
        this.wrapped = c;
    }

    public ComponentContext getWrapped() {
        return wrapped;
    }
}
