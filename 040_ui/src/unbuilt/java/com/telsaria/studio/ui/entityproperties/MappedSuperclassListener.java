/*
 * Applies a change of the mapped-superclass flag. The presenter relays out and rebuilds its base
 * lists, the meta-class flag is dropped when the flag is cleared, and every entity panel is told
 * the new value. Nothing happens while the presenter is updating.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.ui.designer.panels.EntityPanel;
import com.vaadin.data.Property;

class MappedSuperclassListener implements Property.ValueChangeListener {

    final EntityFieldFactory factory;

    MappedSuperclassListener(EntityFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (factory.presenter.updating) return;

        factory.presenter.clearWarnings();

        factory.presenter.updateLayout();
        factory.presenter.updateBaseLists();

        // The value is unboxed, so it must be a non-null Boolean.
        boolean ms = (boolean) event.getProperty().getValue();
        if (!ms && factory.presenter.entity.isMetaClass()) {
            factory.presenter.entity.setMetaClass(false);
        }

        for (EntityPanel panel : factory.presenter.panels.values()) {
            panel.setMappedSuperclass(ms);
        }
    }
}
