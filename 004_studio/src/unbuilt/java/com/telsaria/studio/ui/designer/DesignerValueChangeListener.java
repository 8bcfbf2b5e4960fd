/*
 * Whenever the watched property changes value, asks the navigator to recompute the state of its
 * buttons.
 */
package com.telsaria.studio.ui.designer;

import com.vaadin.data.Property;

class DesignerValueChangeListener implements Property.ValueChangeListener {
    final EntitiesNavigatorContent designer;

    DesignerValueChangeListener(EntitiesNavigatorContent designer) {
        this.designer = designer;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        designer.updateButtons();
    }
}
