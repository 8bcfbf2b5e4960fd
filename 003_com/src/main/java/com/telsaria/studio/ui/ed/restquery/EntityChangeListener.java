/*
 * When a selection's new value is an Entity, this stores it on the panel and on its restQuery,
 * enables the panel's fields and activates the panel.
 */
package com.telsaria.studio.ui.ed.restquery;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;

class EntityChangeListener implements Property.ValueChangeListener {

    final RestQueryPropertiesPanel panel;

    EntityChangeListener(RestQueryPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object entity = event.getProperty().getValue();
        // Other values are ignored, and so are changes made while the panel's activating flag is
        // set.
        if (entity instanceof Entity && !panel.activating) {
            panel.entity = (Entity) entity;
            panel.restQuery.setEntity(panel.entity);
            panel.enableFields(true);
            panel.doActivate(true);
        }
    }
}
