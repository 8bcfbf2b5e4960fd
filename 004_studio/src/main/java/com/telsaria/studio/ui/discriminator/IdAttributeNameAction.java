/*
 * Opens the localized message editor for the id attribute name typed into a localizable text
 * field. It builds a message key from the window's class name and the typed name, and passes the
 * entity's module, the package name and a readable default caption to the editor.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

public class IdAttributeNameAction implements LocalizableTextField.Action {

    final LocMessageEditor targetWindow;
    final EntitySettingsWindow owner;

    public IdAttributeNameAction(EntitySettingsWindow owner, LocMessageEditor targetWindow) {
        this.owner = owner;
        this.targetWindow = targetWindow;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String fieldValue) {
        if (Strings.isNullOrEmpty(fieldValue)) {
            owner.app.showWrapNotification(owner.msg.get("AttributePropertiesPanel.enterAttributeName"));
            return;
        }

        Module module = owner.entity.getModule();
        String messageBundle = owner.packageNameField.getValue();
        String key = ("msg://" + owner.classNameField.getValue() + "." + fieldValue);
        String defaultMessage = StudioUtils.makeNaturalMessage(fieldValue);

        // The editor window is opened only if it accepts this message for editing.
        if (targetWindow.editMessage(module, messageBundle, key, defaultMessage)) {
            owner.app.showWindow(targetWindow);
        }
    }
}
