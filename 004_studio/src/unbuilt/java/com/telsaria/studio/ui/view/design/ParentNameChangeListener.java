/*
 * Reacts to a new parent name chosen in the panel. It finds the parent view and hands it to the
 * property state, then rebuilds the tree from the merged view and refreshes the system-properties
 * checkbox and the view config combo.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewDescriptor;
import com.vaadin.data.Property;

import java.util.Objects;

class ParentNameChangeListener implements Property.ValueChangeListener {

    final ViewPropertiesPanel panel;

    ParentNameChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String newParentName = (String) event.getProperty().getValue();

        ViewDescriptor parent = null;
        // A name equal to the view's own name is not looked up in this entity, so the view cannot
        // become its own parent; the parent entity's views are tried next.
        if (!Objects.equals(panel.nameField.getValue(), newParentName)) {
            parent = panel.entity.getView(newParentName);
        }
        if (parent == null && panel.entity.getParent() != null) {
            parent = panel.entity.getParent().getView(newParentName);
        }

        panel.propertyState.changeParent(parent);

        // A fresh container is needed because tree items are built from the merged view only once,
        // at construction.
        PropertyTreeContainer container = new PropertyTreeContainer(panel, panel.propertyState.getMergedView());
        panel.propertyTree.setContainerDataSource(container);
        panel.propertyTree.markAsDirty();

        panel.updateSystemPropertiesState(parent);

        panel.viewConfigCombo.setValue(panel.resolveViewConfig(parent));
    }
}
