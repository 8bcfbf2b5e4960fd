package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class EntityPropertiesPanel$DbViewChangeListener implements ValueChangeListener {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$DbViewChangeListener(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public void valueChange(ValueChangeEvent event) {
        // Changes made while activating are ignored. Only later changes refresh the generate-DDL
        // field.
        if (this.owner.activating) {
        } else {
            this.owner.updateGenerateDdlField(false);
        }
    }
}
