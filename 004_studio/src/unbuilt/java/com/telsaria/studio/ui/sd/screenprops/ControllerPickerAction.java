/*
 * Handles a picker action by calling controllerPicker.pick with the screen's module, the current
 * class name, the action type and the caption field, and shows the picker window only when pick
 * returns true.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.common.ActionHandler;
import com.telsaria.studio.ui.common.CaptionFieldArgs;
import com.vaadin.ui.Button;

class ControllerPickerAction implements ActionHandler {
    final ScreenPropertiesPanel owner;

    ControllerPickerAction(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String actionType) {
        if (owner.controllerPicker.pick(owner.screen.getModule(), (String) owner.classNameField.getValue(), actionType,
                new CaptionFieldArgs(owner.captionField))) {
            owner.app.showWindow(owner.controllerPicker);
        }
    }
}
