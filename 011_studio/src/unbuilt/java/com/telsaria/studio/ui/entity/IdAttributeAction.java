/*
 * Backs the localization button of the id attribute field in the entity settings window. With a
 * non-empty attribute name, it builds a message key from the typed class name and that attribute
 * name. It then opens the shared message editor on the key, with a caption formatted from the
 * attribute name as default. An empty or null name only shows a notification.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.google.common.base.Strings;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableFieldAction;
import com.vaadin.ui.Button;

class IdAttributeAction implements LocalizableFieldAction {
    final LocMessageEditor editor;
    final EntitySettingsWindow owner;

    IdAttributeAction(EntitySettingsWindow window, LocMessageEditor messageEditor) {
        owner = window;
        editor = messageEditor;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String value) {
        if (Strings.isNullOrEmpty(value)) {
            owner.app.showTrayNotification(owner.messages.getMessage("AttributePropertiesPanel.enterAttributeName"));
        } else {
            Module module = owner.entity.getModule();
            String packageName = owner.packageNameField.getValue();
            String entityName = owner.classNameField.getValue();
            String key = "msg://" + entityName + "." + value;
            String defaultValue = CaptionFormatter.format(value);

            // The editor window is shown only when editMessageWithDefault returns true.
            if (editor.editMessageWithDefault(module, packageName, key, defaultValue)) {
                owner.app.showWindow(editor);
            }
        }
    }
}
