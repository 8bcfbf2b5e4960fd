/*
 * Clears warnings and refreshes the presenter's fields after the user changes the inheritance
 * type.
 */
package com.telsaria.studio.ui.entityproperties;

import com.vaadin.data.Property;

class InheritanceTypeListener implements Property.ValueChangeListener {

    final EntityFieldFactory factory;

    InheritanceTypeListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    public void valueChange(Property.ValueChangeEvent event) {
        // Skipped while the presenter is updating, so its own programmatic changes do not trigger
        // a refresh.
        if (factory.presenter.updating) return;

        factory.presenter.clearWarnings();
        factory.presenter.refreshFields();
    }
}
