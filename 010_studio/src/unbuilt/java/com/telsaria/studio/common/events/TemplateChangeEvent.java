/*
 * Change-tracking event for a CommonTemplate that also carries a dirty flag fixed at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.CommonTemplate;

public class TemplateChangeEvent extends ChangeTrackingEvent<CommonTemplate> {

    private boolean dirty;

    public TemplateChangeEvent(CommonTemplate object, Object source, boolean dirty) {
        super(object, source);
        this.dirty = dirty;
    }

    public boolean getDirty() {
        return dirty;
    }
}
