/*
 * Mutable event holding one Module under the name attribute; the setter lets any holder of the
 * event replace it after construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class AttributeChangedEvent {
    private Module attribute;

    public AttributeChangedEvent(Module attribute) {
        this.attribute = attribute;
    }

    public Module getAttribute() {
        return attribute;
    }

    public void setAttribute(Module attribute) {
        this.attribute = attribute;
    }
}
