/*
 * Listener that PropertyFieldFactory attaches to the inheritance type combo box. Unless the owner
 * is loading, it refreshes the owner's field requirements and then its inheritance fields.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property;

class UpdateChangeListener implements Property.ValueChangeListener {
    final PropertyFieldFactory factory;

    UpdateChangeListener(PropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.owner.loading) return;
        factory.owner.updateFieldRequirements();
        factory.owner.updateInheritanceFields();
    }
}
