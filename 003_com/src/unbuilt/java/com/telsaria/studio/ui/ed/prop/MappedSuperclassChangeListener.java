/*
 * Reacts to the mapped superclass checkbox unless the owner panel is loading. It refreshes field
 * requirements, inheritance visibility and table and name, and clears the meta class flag when the
 * box is unchecked. It then passes the new state to every attribute panel so each can update its
 * cardinality options.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property;

class MappedSuperclassChangeListener implements Property.ValueChangeListener {
    final PropertyFieldFactory factory;

    MappedSuperclassChangeListener(PropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.owner.loading) return;

        factory.owner.updateFieldRequirements();
        factory.owner.updateInheritanceVisibility();
        factory.owner.updateTableAndName();

        boolean isMappedSuperclass = (Boolean)event.getProperty().getValue();
        if(!isMappedSuperclass && factory.owner.entity.isMetaClass()) {
            factory.owner.entity.setMetaClass(false);
        }

        for(AttributePropertiesPanel panel : factory.owner.attributeEditors.values()) {
            panel.updateCardinalityOptions(isMappedSuperclass);
        }
    }
}
