/*
 * Handles a new choice in the parent combo by finding the chosen parent view and rebuilding the
 * attribute tree over the merged result. It then locks or unlocks the system-properties checkbox
 * and resets the view config combo to match that parent. All of this state lives on the owning
 * panel and is changed in place through the owner reference.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.common.model.View;
import com.vaadin.data.Property;

import java.util.Objects;

class ParentNameChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel owner;

    ParentNameChangeListener(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String parentName = (String) event.getProperty().getValue();

        // a parent with the edited view's own name must be looked up apart from the edited view
        View parentView;
        if (Objects.equals(owner.nameField.getValue(), parentName)) {
            parentView = owner.entity.findOtherView(parentName, owner.view);
        } else {
            parentView = owner.entity.findView(parentName);
        }

        // When the entity itself has no view of that name, the lookup falls back to the entity's
        // parent entity.
        if (parentView == null && owner.entity.getParent() != null) {
            parentView = owner.entity.getParent().findView(parentName);
        }

        // If no view matches, a null parentView is passed on to the next steps, and
        // resolveViewConfig then falls back to the edited view's stored parent.
        owner.treeModel.changeView(parentView);

        // The merged view has changed, so a fresh container replaces the old one and markAsDirty
        // makes the tree repaint.
        PropertyTreeContainer container =
                new PropertyTreeContainer(owner, owner.treeModel.getMergedView());
        owner.viewTree.setContainerDataSource(container);
        owner.viewTree.markAsDirty();

        owner.updateSystemPropertiesState(parentView);
        owner.viewConfigCombo.setValue(owner.resolveViewConfig(parentView));
    }
}
