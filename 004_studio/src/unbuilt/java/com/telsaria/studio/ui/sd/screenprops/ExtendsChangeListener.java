/*
 * Applies a new Extends value to the screen, or refuses it and puts back the previous value.
 * Restoring that value fires this listener again, so revertingExtends marks the change as
 * self-made and it is ignored once. previousExtends holds the last value that was applied
 * successfully and is the value a refusal restores.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.vaadin.data.Property;

class ExtendsChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    ExtendsChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }
        // ignore the change event fired by restoring the previous value
        if (owner.revertingExtends) {
            owner.revertingExtends = false;
            return;
        }

        String controllerName = (String) owner.controllerField.getValue();
        if (!ScreenPropertiesPanel.canChangeExtends(owner, controllerName)) {
            owner.revertingExtends = true;
            owner.extendsField.setValue(owner.previousExtends);
            owner.app.showTrayMessage(owner.messages.getMessage("ScreenPropertiesPanel.cannotChangeExtends"));
            return;
        }

        // A null Extends value is ignored and leaves previousExtends unchanged.
        if (owner.extendsField.getValue() != null) {
            try {
                owner.updateScreenController();
                owner.inheritanceHelper.applyExtends(owner.screen, (String) owner.extendsField.getValue(), true);
                owner.refreshFields();
                owner.refreshController();

                // This is updated only after every step has succeeded, so a failure keeps the last
                // good value as the one to revert to.
                owner.previousExtends = (String) owner.extendsField.getValue();
            } catch (Exception e) {
                owner.logger.error("Error changing 'Extends' attribute", e);
                owner.app.showTrayMessageWithDescription(owner.messages.getMessage("ScreenPropertiesPanel.errorChangingExtends"), e.toString());
            }
        }
    }
}
