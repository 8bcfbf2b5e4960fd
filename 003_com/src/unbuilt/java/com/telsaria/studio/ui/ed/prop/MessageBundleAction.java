package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

/**
 * Opens the message editor for the entity name's localized caption.
 */
class MessageBundleAction implements LocalizableTextField.Action {
    final PropertyFieldFactory factory;
    final Item item;

    MessageBundleAction(PropertyFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String buttonId) {
        Module module = factory.owner.entity.getModule();
        // The package is read from the form field, not from the item.
        String packageName = (String) factory.owner.form.getField("packageName").getValue();
        String name = (String) item.getItemProperty("name").getValue();
        String key = "msg://" + name.substring(name.lastIndexOf('$') + 1);
        String defaultValue = ExceptionFormatter.formatClassName(factory.owner.entity.getClassName());

        // The application refreshes only when the editor reports a change.
        if(factory.owner.modelListener.editMessage(module, packageName, key, defaultValue)) {
            factory.owner.app.refresh(factory.owner.modelListener);
        }
    }
}
