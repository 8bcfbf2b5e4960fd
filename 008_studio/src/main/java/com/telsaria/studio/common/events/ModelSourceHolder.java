/*
 * Mutable box around one Module, held in the source field and replaceable through setSource.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Module;

public class ModelSourceHolder {

    private Module source;

    public ModelSourceHolder(final Module source) {
        this.source = source;
    }

    public Module getSource() {
        return source;
    }

    public void setSource(final Module source) {
        this.source = source;
    }
}
