/*
 * Handles the prompt action of the id attribute field in EntitySettingsWindow. For a non-empty
 * name it prepares the shared AttributeCreator with the entity's module, the current package, a
 * message key and the name formatted by ExceptionFormatter. The creator window opens only when
 * prepare returns true.
 */
package com.telsaria.studio.ui.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.MenuSource;
import com.telsaria.studio.ui.common.AttributeCreator;
import com.telsaria.studio.ui.common.NameActionListener;
import com.vaadin.ui.Button.ClickEvent;

class IdAttributeActionListener implements NameActionListener {
    final AttributeCreator attributeCreator;
    final EntitySettingsWindow window;

    IdAttributeActionListener(EntitySettingsWindow entityEditor, AttributeCreator attributeCreator) {
        this.window = entityEditor;
        this.attributeCreator = attributeCreator;
    }

    @Override
    public void actionPerformed(ClickEvent event, String name) {
        // An empty or null name shows a hint and opens nothing.
        if (Strings.isNullOrEmpty(name)) {
            window.app.showMessage(window.msgs.getMessage("AttributePropertiesPanel.enterAttributeName"));
        } else {
            MenuSource menuSource = window.entity.getModule();
            String packageName = window.packageNameField.getValue();
            String classNameValue = (String) window.classNameField.getValue();
            String messageKey = "msg://" + classNameValue + "." + name;

            boolean added = attributeCreator.prepare(menuSource, packageName, messageKey, ExceptionFormatter.format(name));
            if (added) {
                window.app.showWindow(attributeCreator);
            }
        }
    }
}
