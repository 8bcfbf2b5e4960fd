/*
 * Reacts to a change in the controller field by looking that controller up in the screen's module,
 * then stores on the screen whether it is editable and updates the extends panel to match.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.vaadin.data.Property;

public class ControllerChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    public ControllerChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String controllerName = owner.controllerField.getValue();
        ScreenDesignHelper.ControllerContent controller = ScreenDesignHelper.findController(owner.screen.getModule(), controllerName);
        // A name that the module lookup doesn't find counts as editable, as does a controller
        // whose own flag is set.
        boolean editable = controller == null || controller.editable;
        owner.screen.setControllerEditable(editable);
        owner.updateExtendsPanel(editable);
    }
}
