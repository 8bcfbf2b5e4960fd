package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.View;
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
        if(!Objects.equals(panel.viewNameField.getValue(), parentName)) {
            parent = panel.entity.findView(parentName);
        }

        if (parent == null && panel.entity.getParent() != null) {
            parent = panel.entity.getParent().findView(parentName);
        }

        // A null parent means no parent. The system checkbox is then unlocked and the view config
        // becomes required again.
        panel.viewModel.setEditedView(parent);

        ViewTreeContainer viewTreeContainer = new ViewTreeContainer(panel, panel.viewModel.getMergedView());
        panel.tree.setContainerDataSource(viewTreeContainer);
        panel.tree.markAsDirty();

        panel.updateSystemPropertiesState(parent);

        panel.viewConfigComboBox.setValue(panel.resolveViewConfig(parent));
    }
}
