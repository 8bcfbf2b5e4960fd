/*
 * Carries a Screen, its source and a validity flag; unlike EntitySourceHolder, the constructor
 * takes entity before source.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Screen;

public class EntityValidationHolder {

    private Screen entity;

    private Object source;

    /**
     * Starts true, so the entity counts as valid unless some receiver calls setValid(false).
     */
    private boolean valid = true;

    public EntityValidationHolder(Screen entity, Object source) {
        this.entity = entity;
        this.source = source;
    }

    public Screen getEntity() {
        return entity;
    }

    public Object getSource() {
        return source;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
