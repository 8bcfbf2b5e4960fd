/*
 * Shows the details panel for a selected tree node when its property is declared, not loaded and a
 * class. Any other selection closes the details panel, and a cleared selection leaves the panel as
 * it is.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewProperty;
import com.vaadin.data.Property;

class PropertyTreeSelectionListener implements Property.ValueChangeListener {

    final ViewPropertiesPanel panel;


    PropertyTreeSelectionListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        PropertyTreeItem item = (PropertyTreeItem) event.getProperty().getValue();
        if (item == null)
            return;
        ViewProperty property = item.getProperty();

        if (!panel.propertyState.isLoaded(property) && panel.propertyState.isDeclared(property) && property.isClass()) {
            panel.showPropertyDetails(property);
        } else if (panel.splitPanel.getSecondComponent() != null) {
            panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
        }
    }

}
