/*
 * Localization action for one row item of a reference column generator. It builds a message key
 * from the item's "name" property and opens the generator panel's message editor on it. The
 * default caption is formatted from the entity's class name.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableFieldAction;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

class ReferenceAttributeAction implements LocalizableFieldAction {
    final Item item;
    /**
     * The panel reached through owner supplies the module, package field, entity, message editor
     * and app.
     */
    final ReferenceColumnGenerator owner;

    ReferenceAttributeAction(ReferenceColumnGenerator generator, Item item) {
        owner = generator;
        this.item = item;
    }

    @Override
    @SuppressWarnings("all")
    public void actionPerformed(Button.ClickEvent event, String value) {
        Module module = owner.panel.entity.getModule();
        // The package is read through the package field's getField("packageName"), not from the
        // entity model.
        String packageName = (String) owner.panel.packageNameField.getField("packageName").getValue();
        String className = (String) item
                .getItemProperty("name")
                .getValue();
        // only the part after the last '$' forms the key
        String key = "msg://"
                + className.substring(className.lastIndexOf('$') + 1);
        // The default caption comes from the entity's class name, not from the item name used in
        // the key.
        String defaultValue = CaptionFormatter.format(owner.panel.entity.getClassName());

        // The editor window is shown only when editMessageWithDefault returns true.
        if (owner.panel.messageEditor.editMessageWithDefault(module, packageName, key, defaultValue)) {
            owner.panel.app.showWindow(owner.panel.messageEditor);
        }
    }
}
