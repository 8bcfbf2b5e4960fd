/*
 * Mutable box for one View, held in the type field and replaceable through setType.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class ModelTypeHolder {

    private View type;

    public ModelTypeHolder(final View type) {
        this.type = type;
    }

    public View getType() {
        return type;
    }

    public void setType(final View type) {
        this.type = type;
    }
}
