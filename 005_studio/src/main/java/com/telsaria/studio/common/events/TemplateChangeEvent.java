/*
 * Model change event for a CommonTemplate with an isNew flag that is fixed at construction and has
 * no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.CommonTemplate;

public class TemplateChangeEvent extends ModelChangeEvent<CommonTemplate> {

    private boolean isNew;

    public TemplateChangeEvent(CommonTemplate object, Object source, boolean isNew) {
        super(object, source);
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
