/*
 * Handles the button of the entity name field. It collects the entity's module, the package from
 * the form field, a message path built from the item's name and the message pack of the entity
 * class, then shows the panel's uiHelper window only if init accepts them.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.common.MessagePacks;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.ClickHandler;
import com.vaadin.data.Item;
import com.vaadin.ui.Button.ClickEvent;

class LocalizedMessageCreator implements ClickHandler {
    final Item item;
    final EntityFieldFactory factory;

    LocalizedMessageCreator(EntityFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void actionPerformed(ClickEvent event,String buttonId) {
        Module selectedModule = factory.panel.entity.getModule();
        String packageName = (String) factory.panel.form.getField("packageName").getValue();
        String className = (String) item.getItemProperty("name").getValue();
        String messagePath = "msg://" + className.substring(className.lastIndexOf('$') + 1);
        String messagePack = MessagePacks.getMessagePack(factory.panel.entity.getClassName());

        if (factory.panel.uiHelper.init(selectedModule, packageName, messagePath, messagePack))
            factory.panel.app.showWindow(factory.panel.uiHelper);
    }
}
