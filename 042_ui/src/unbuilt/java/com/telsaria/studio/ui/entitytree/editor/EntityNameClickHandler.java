/*
 * Handles a click on the entity name field's button by collecting the entity's module, the form's
 * package name, a caption built from the item's name and a message key built from the class name;
 * the message dialog opens only if preparing it succeeds.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.ClickHandler;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

class EntityNameClickHandler implements ClickHandler {

    final Item item;

    final EntityPropertyFieldFactory factory;

    EntityNameClickHandler(EntityPropertyFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String key) {
        Module module = factory.presenter.entity.getModule();
        String packageName = (String) factory.presenter.form.getField("packageName").getValue();
        String entityName = (String) item.getItemProperty("name").getValue();
        String caption = "msg://" + entityName.substring(entityName.lastIndexOf('$') + 1);
        String entityMessageKey = MessageKeys.toMessageKey(factory.presenter.entity.getClassName());

        if (factory.presenter.messageDialog.prepare(module, packageName, caption, entityMessageKey)) {
            factory.presenter.frame.showDialog(factory.presenter.messageDialog);
        }
    }
}
