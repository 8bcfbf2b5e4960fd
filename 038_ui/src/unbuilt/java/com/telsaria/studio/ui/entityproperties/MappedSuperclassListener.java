/*
 * Applies a change of the mapped-superclass checkbox, unless the panel is loading. The panel
 * refreshes its field states, inheritance fields, table and name, and then the new value is passed
 * to every attribute panel in itemPanels.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.ui.datamodel.attributes.AttributeSwitch;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class MappedSuperclassListener implements ValueChangeListener {
    final EntityFieldFactory factory;

    MappedSuperclassListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.panel.loading) {
            return;
        }

        factory.panel.updateFieldStates();
        factory.panel.updateInheritanceFields();
        factory.panel.updateTableAndName();

        boolean isMappedSuperclass = (boolean) event.getProperty().getValue();
        // Clearing the checkbox also clears the entity's meta-class flag. Setting it leaves that
        // flag unchanged.
        if (!isMappedSuperclass && factory.panel.entity.isMetaClass()) {
            factory.panel.entity.setMetaClass(false);
        }
        for (AttributeSwitch panel : factory.panel.itemPanels.values())
            panel.setMappedSuperclass(isMappedSuperclass);
    }
}
