/*
 * Button action on the entity name field that opens the panel's message editor for the entity's
 * caption message, keyed from the entity name.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

class MessageBundleAction implements LocalizableTextField.Action {
    final EntityPropertiesPanel owner;
    final Item item;

    MessageBundleAction(EntityPropertiesPanel owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String buttonId) {
        Module module = owner.entity.getModule();
        // The package comes from the form's current field value rather than from the entity, so an
        // edited but unsaved package is used.
        String packageName = (String) owner.form.getField("packageName").getValue();
        String name = (String) item.getItemProperty("name").getValue();
        String key = "msg://" + name.substring(name.lastIndexOf('$') + 1);
        String defaultValue = StudioUtils.makeNaturalMessage(owner.entity.getClassName());

        // The message editor is shown only when it takes the message.
        if(owner.messageEditor.editMessage(module, packageName, key, defaultValue)) {
            owner.app.showWindow(owner.messageEditor);
        }
    }
}
