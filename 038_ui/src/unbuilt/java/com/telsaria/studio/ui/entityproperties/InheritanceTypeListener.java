/*
 * Responds to a new inheritance type, unless the panel is loading, by having the panel update its
 * field states and then set default values, in that order.
 */
package com.telsaria.studio.ui.entityproperties;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class InheritanceTypeListener implements ValueChangeListener {
    final EntityFieldFactory factory;

    InheritanceTypeListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.panel.loading) {
            return;
        }

        factory.panel.updateFieldStates();
        factory.panel.setDefaultValues();
    }
}
