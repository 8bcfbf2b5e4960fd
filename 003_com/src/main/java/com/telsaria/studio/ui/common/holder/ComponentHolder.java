package com.telsaria.studio.ui.common.holder;

import com.telsaria.studio.ui.AbstractPage;

/**
 * Wraps one AbstractPage reference that is set at construction and has no setter to replace it.
 */
public class ComponentHolder {
    private AbstractPage component;

    public ComponentHolder(AbstractPage component) {
        this.component = component;
    }

    public AbstractPage getComponent() {
        return component;
    }
}
