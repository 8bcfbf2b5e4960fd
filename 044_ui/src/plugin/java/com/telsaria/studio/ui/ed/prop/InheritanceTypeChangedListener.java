/*
 * Rebuilds the inheritance fields and resets their defaults whenever the inheritance type changes.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.data.Property;

class InheritanceTypeChangedListener implements Property.ValueChangeListener {
    final FormFieldFactory factory;

    InheritanceTypeChangedListener(FormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // While the panel is still activating, changes come from loading values and must not
        // overwrite them with defaults.
        if (factory.panel.activating) {
            return;
        }
        factory.panel.initInheritanceFields();
        factory.panel.setInheritanceFieldsDefaultValues();
    }
}
