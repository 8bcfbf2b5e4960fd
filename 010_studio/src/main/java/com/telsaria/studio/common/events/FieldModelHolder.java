/*
 * Mutable holder for one Module; the setter swaps it after construction, and nothing tracks that
 * change.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class FieldModelHolder {

    private Module model;

    public FieldModelHolder(Module model) {
        this.model = model;
    }

    public Module getModel() {
        return model;
    }

    public void setModel(Module model) {
        this.model = model;
    }
}
