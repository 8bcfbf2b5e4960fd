/*
 * Handles a value change whose new value is an Entity. Unless the panel is activating, it stores
 * the entity on the panel, sets it on the panel's view, enables the fields and runs activation
 * again.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;

class EntityChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    EntityChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // A null or non-Entity value is ignored. So is any change that arrives while
        // panel.activating is true.
        if (value instanceof Entity && !panel.activating) {
            panel.entity = (Entity) value;
            panel.view.setEntity(panel.entity);
            panel.enableFields(true);
            panel.doActivate();
        }
    }
}
