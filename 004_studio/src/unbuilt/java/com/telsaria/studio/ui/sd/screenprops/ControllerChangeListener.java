package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.backend.screen.ControllerInfo;
import com.telsaria.studio.backend.screen.ControllerUtils;
import com.vaadin.data.Property;

class ControllerChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    ControllerChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String controllerName = (String) owner.controllerField.getValue();
        ControllerInfo controller = ControllerUtils.findByName(owner.screen.getModule(), controllerName);
        // A controller name with no match in the module counts as editable. The flag is stored on
        // the screen before the edit buttons follow it.
        boolean editable = controller == null || controller.editable;
        owner.screen.setControllerEditable(editable);
        ScreenPropertiesPanel.updateEditButtons(owner, editable);
    }
}
