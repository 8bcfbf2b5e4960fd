/*
 * Shows nested properties for the selected tree node only when its property is loaded in the view
 * model and is a class. Otherwise it removes the split panel's second component.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.vaadin.data.Property;

class TreeSelectionListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    TreeSelectionListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ViewTreeItem selectedValue = (ViewTreeItem) event.getProperty().getValue();
        // A cleared selection leaves the split panel unchanged.
        if (selectedValue == null) {
            return;
        }
        View.Property selectedProperty = selectedValue.getProperty();
        if (!panel.viewModel.isLoaded(selectedProperty) || !selectedProperty.isClass()) {
            if (panel.splitPanel.getSecondComponent() != null) {
                panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
            }
            return;
        }
        panel.showNestedProperties(selectedProperty);
    }
}
