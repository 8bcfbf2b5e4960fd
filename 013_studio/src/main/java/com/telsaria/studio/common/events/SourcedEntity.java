package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

/**
 * Encapsulates a pair of a {@link View} object and its {@code source}.
 */
public class SourcedEntity {

    /**
     * Only the entity can be replaced; source is fixed at construction and may be null.
     */
    private View entity;
    private Object source;

    public SourcedEntity(View entity, Object source) {
        this.entity = entity;
        this.source = source;
    }

    public View getEntity() {
        return entity;
    }

    public void setEntity(View entity) {
        this.entity = entity;
    }

    public Object getSource() {
        return source;
    }
}
