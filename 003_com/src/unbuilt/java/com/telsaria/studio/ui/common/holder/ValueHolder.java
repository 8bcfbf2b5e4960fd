package com.telsaria.studio.ui.common.holder;

import com.telsaria.studio.ui.PageView;

/**
 * Mutable holder for a PageView; setTarget replaces the held reference.
 */
public class ValueHolder {
    private PageView target;

    public ValueHolder(PageView target) {
        this.target = target;
    }

    public PageView getTarget() {
        return target;
    }

    public void setTarget(PageView target) {
        this.target = target;
    }
}
