package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AbstractModule;

public class AttributeChangedEvent {
    /**
     * Typed as AbstractModule from the model package; setAttribute can replace it after
     * construction.
     */
    private AbstractModule attribute;

    public AttributeChangedEvent(AbstractModule attribute) {
        this.attribute = attribute;
    }

    public AbstractModule getAttribute() {
        return attribute;
    }

    public void setAttribute(AbstractModule attribute) {
        this.attribute = attribute;
    }
}
