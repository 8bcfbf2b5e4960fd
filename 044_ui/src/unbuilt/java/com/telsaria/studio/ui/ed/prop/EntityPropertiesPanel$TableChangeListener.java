package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property;

/**
 * Ignored while the panel is activating. Otherwise it refreshes the generate-DDL field and mirrors
 * the new table into entityPrev.
 */
class EntityPropertiesPanel$TableChangeListener implements Property.ValueChangeListener {

    final EntityPropertiesPanel panel;

    EntityPropertiesPanel$TableChangeListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) {
            return;
        }

        String table = (String) event.getProperty().getValue();

        panel.updateGenerateDdlField(false);

        panel.entityPrev.setTable(table);
    }
}
