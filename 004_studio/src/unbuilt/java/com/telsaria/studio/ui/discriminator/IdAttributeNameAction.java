package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

import com.google.common.base.Strings;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableFieldAction;
import com.vaadin.ui.Button;

/**
 * Opens the localized caption editor for the id attribute being entered.
 */
class IdAttributeNameAction implements LocalizableFieldAction {

    final LocMessageEditor targetWindow;
    final EntitySettingsWindow owner;

    IdAttributeNameAction(EntitySettingsWindow owner, LocMessageEditor targetWindow) {
        this.owner = owner;
        this.targetWindow = targetWindow;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String fieldValue) {
        if (Strings.isNullOrEmpty(fieldValue)) {
            owner.app.showTrayMessage(owner.messages.getMessage("AttributePropertiesPanel.enterAttributeName"));
            return;
        }

        Module module = owner.entity.getModule();
        // The bundle and key come from the current, unsaved form values, not from the entity.
        String messageBundle = (String) owner.packageNameField.getValue();
        String key = ("msg://" + owner.classNameField.getValue() + "." + fieldValue);
        String defaultMessage = CommonUtils.toCaption(fieldValue);

        // The editor window is shown only when editMessageWithValue returns true.
        if (targetWindow.editMessageWithValue(module, messageBundle, key, defaultMessage)) {
            owner.app.showWindow(targetWindow);
        }
    }
}
