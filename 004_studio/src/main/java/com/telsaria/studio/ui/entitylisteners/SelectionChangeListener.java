/*
 * Recomputes the navigator's button states whenever the tree's selection changes, including
 * selections set from code.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.vaadin.data.Property;

@SuppressWarnings("serial")
class SelectionChangeListener implements Property.ValueChangeListener {
    final EntityListenersNavigator owner;

    SelectionChangeListener(EntityListenersNavigator owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        owner.updateButtons();
    }
}
