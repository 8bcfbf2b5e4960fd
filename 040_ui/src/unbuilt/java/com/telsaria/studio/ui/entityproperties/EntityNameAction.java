/*
 * Handles the button on the entity name field. It collects the module, the package currently in
 * the form, a message key derived from the current name and the class name without its package. It
 * then asks the presenter's name checker whether to open its dialog.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.common.NameUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.common.ButtonAction;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

class EntityNameAction implements ButtonAction {

    final EntityFieldFactory factory;
    final Item item;

    EntityNameAction(EntityFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String prefix) {
        Module module = factory.presenter.entity.getModule();
        String packageName = (String) factory.presenter.form.getField("packageName").getValue();
        String name = (String) item.getItemProperty("name").getValue();
        // The key uses the part of the name after the last character with code 36. If that
        // character is absent, lastIndexOf gives -1 and the whole name is kept.
        String messagesKey = "msg://" + name.substring(name.lastIndexOf((char) 36) + 1);
        String className = NameUtils.stripPackage(factory.presenter.entity.getClassName());

        if (factory.presenter.nameChecker.check(module, packageName, messagesKey, className)) {
            factory.presenter.view.showDialog(factory.presenter.nameChecker);
        }
    }
}
