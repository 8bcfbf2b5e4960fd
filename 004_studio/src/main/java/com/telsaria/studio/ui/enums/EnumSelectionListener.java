/*
 * Recomputes the navigator's button states whenever the tree selection changes, including when
 * refresh or an action handler sets the selection.
 */
package com.telsaria.studio.ui.enums;

import com.vaadin.data.Property;

class EnumSelectionListener implements Property.ValueChangeListener {
    final EnumsNavigator navigator;

    EnumSelectionListener(EnumsNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        navigator.updateButtons();
    }
}
