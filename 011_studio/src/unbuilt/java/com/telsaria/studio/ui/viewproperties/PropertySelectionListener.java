/*
 * Reacts to a selection in the property tree. A selected class-typed property that is already in
 * the tree model gets its detail panel. Any other selection clears the right side of the split
 * panel.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.vaadin.data.Property;

class PropertySelectionListener implements Property.ValueChangeListener{

    final ViewPropertiesPanel owner;

    PropertySelectionListener(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        PropertyNode nodeItem = (PropertyNode) event.getProperty().getValue();
        // A cleared selection leaves the current detail panel as it is.
        if (nodeItem == null)
            return;

        View.Property property = nodeItem.getProperty();

        if (owner.treeModel.containsProperty(property) && property.isClass()) {
            owner.showViewProperty(property);
        } else if (owner.splitPanel.getSecondComponent() != null) {
            owner.splitPanel.removeComponent(owner.splitPanel.getSecondComponent());
        }
    }
}
