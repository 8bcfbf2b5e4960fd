package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ScreenDescriptor;

public class EntityValidationHolder {

    private ScreenDescriptor entity;

    private Object source;

    /**
     * Starts true, so the entity counts as valid unless setValid(false) is called.
     */
    private boolean valid = true;

    public EntityValidationHolder(ScreenDescriptor entity, Object source) {
        this.entity = entity;
        this.source = source;
    }

    public ScreenDescriptor getEntity() {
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
