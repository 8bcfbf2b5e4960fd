/*
 * Handles a new parent view name: it looks the parent up, gives it to the panel's view builder,
 * rebuilds the tree from the builder's display view, and then resets the system properties and
 * config choice for that parent.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.vaadin.data.Property;

import java.util.Objects;

class ParentNameChangeListener implements Property.ValueChangeListener{
    final ViewPropertiesPanel panel;

    ParentNameChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String parentName = (String) event.getProperty().getValue();
        View parent = null;
        // When the chosen name equals the edited view's own name, the lookup in this entity is
        // skipped, so only the parent-entity lookup below can supply a parent.
        if(!Objects.equals(panel.viewName.getValue(), parentName)) {
            parent = panel.entity.getView(parentName);
        }

        if (parent == null && panel.entity.getParent() != null) {
            parent = panel.entity.getParent().getView(parentName);
        }

        panel.viewBuilder.updateParent(parent);

        ViewPropertiesPanel.ViewPropertiesContainer viewTreeContainer = panel.new ViewPropertiesContainer(panel.viewBuilder.displayView());
        panel.tree.setContainerDataSource(viewTreeContainer);
        panel.tree.markAsDirty();

        panel.initSystemProperties(parent);

        panel.viewConfigSelect.setValue(panel.getViewConfigAndToggleEnabled(parent));
    }
}
