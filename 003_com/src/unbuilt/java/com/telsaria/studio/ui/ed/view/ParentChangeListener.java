/*
 * When the parent view name changes, finds the matching view, resets the view model to it and
 * rebuilds the property tree from the model's view. It then syncs system properties and selects
 * the view config that matches the new parent.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.View;
import com.vaadin.data.Property;

import java.util.Objects;

class ParentChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    ParentChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String parentName = (String) event.getProperty().getValue();

        View newParent;
        if (Objects.equals(panel.nameField.getValue(), parentName)) {
            // the parent has the view's own name: look for another view with that name
            newParent = panel.entity.findOtherView(parentName, panel.view);
        } else {
            newParent = panel.entity.findView(parentName);
        }
        // Falls back to the parent entity when this entity has no such view. newParent can still
        // be null and is passed on unchanged.
        if (newParent == null && panel.entity.getParent() != null) {
            newParent = panel.entity.getParent().findView(parentName);
        }

        panel.viewModel.reset(newParent);

        // A fresh container is needed because ViewTreeContainer copies the view's property list
        // into its root nodes when it is constructed.
        ViewTreeContainer container = new ViewTreeContainer(panel, panel.viewModel.getView());
        panel.viewTree.setContainerDataSource(container);
        panel.viewTree.markAsDirty();

        panel.syncSystemProperties(newParent);

        panel.viewConfigCombo.setValue(panel.resolveViewConfig(newParent));
    }
}
