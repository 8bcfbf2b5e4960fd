package com.telsaria.studio.ui.common.holder;

import com.telsaria.studio.ui.Page;

/**
 * Mutable holder for a Page; setTarget replaces the held reference.
 */
public class ValueHolder {
    private Page target;

    public ValueHolder(Page target) {
        this.target = target;
    }

    public Page getTarget() {
        return target;
    }

    public void setTarget(Page target) {
        this.target = target;
    }
}
