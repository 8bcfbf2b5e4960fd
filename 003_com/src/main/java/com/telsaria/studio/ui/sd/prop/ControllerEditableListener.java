/*
 * When the controller field changes, looks up that controller in the screen's module. It records
 * on the screen whether the controller is editable and updates the extends panel to match.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.vaadin.data.Property;

class ControllerEditableListener implements Property.ValueChangeListener{
    final ScreenPropertiesPanel panel;

    ControllerEditableListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String controller = panel.controllerField.getValue();
        ScreenDesignHelper.ControllerContent controllerDescriptor = ScreenDesignHelper.findController(panel.screen.getModule(), controller);
        // A controller that is not found counts as editable. Only a found descriptor with editable
        // false turns editing off.
        boolean editable = controllerDescriptor == null || controllerDescriptor.editable;

        panel.screen.setControllerEditable(editable);
        panel.updateExtendsPanel(editable);
    }
}
