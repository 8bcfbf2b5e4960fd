/*
 * Builds a message key from the settings window's class name and the typed attribute caption, then
 * opens the message editor on it; an empty caption only shows an error.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.ui.Button.ClickEvent;

class AttributeNameInputListener implements LocalizableTextField.Action {
    final LocMessageEditor messageAdder;

    final EntitySettingsWindow settingsWindow;

    AttributeNameInputListener(EntitySettingsWindow window, LocMessageEditor messageEditor) {
        settingsWindow = window;
        messageAdder = messageEditor;
    }

    @Override
    public void actionPerformed(ClickEvent event, String caption) {
        if (Strings.isNullOrEmpty(caption)) {
            settingsWindow.app.showError(settingsWindow.msg.get("AttributePropertiesPanel.enterAttributeName"));
            return;
        }
        Module module = settingsWindow.entity.getModule();
        // The messages pack is the current value of the package field, not one read from the
        // entity.
        String messagesPack = settingsWindow.packageNameField.getValue();
        String keyPrefix = "msg://" + settingsWindow.classNameField.getValue() + "." + caption;
        // The editor window is shown only when editMessage returns true.
        if (messageAdder.editMessage(module, messagesPack, keyPrefix, StudioUtils.makeNaturalMessage(caption))) {
            settingsWindow.app.showWindow(messageAdder);
        }
    }
}
