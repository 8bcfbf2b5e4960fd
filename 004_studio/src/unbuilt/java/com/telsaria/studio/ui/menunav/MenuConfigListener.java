/*
 * Moves the menu-config.<value> caption message in a module's messages pack when the bound value
 * changes, so the caption follows the new value, then may signal a menu item change on the owner's
 * event bus.
 */
package com.telsaria.studio.ui.menunav;

import com.google.common.base.Strings;
import com.telsaria.studio.common.CommonUtils;
import com.vaadin.data.Property;

import java.util.Objects;

class MenuConfigListener implements Property.ValueChangeListener {

    /**
     * The value seen on the last handled change; the next rename starts from this key.
     */
    private String currentValue;
    private static final String MENU_CONFIG_PREFIX = "menu-config.";

    final MenuItemEditor2 owner;

    public MenuConfigListener(MenuItemEditor2 outer, String currentValue) {
        this.owner = outer;
        this.currentValue = currentValue;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.app.isReadOnlyMode())
            return;

        String newValue = (String) event.getProperty().getValue();

        if (Objects.equals(currentValue, newValue)) {
            // no need for processing, just skip
            return;
        }

        String bundleName = owner.messagesService.getMessagesPack(owner.module);

        // A default value already stored under the new key blocks both the rename and the removal,
        // yet currentValue still advances below.
        boolean conflictWithParent = owner.messagesService.findMessage(owner.module, bundleName, MENU_CONFIG_PREFIX + newValue)
                .getValues().get("default") != null;

        if (!conflictWithParent) {
            // copy the message to the new key unless the new value is empty
            if (!Strings.isNullOrEmpty(newValue)) {
                owner.messagesService.renameMessage(owner.module, bundleName, MENU_CONFIG_PREFIX + currentValue,
                        MENU_CONFIG_PREFIX + newValue, CommonUtils.toCaption(newValue));
            }

            // remove the old key only if the new one has no message yet
            owner.messagesService.removeMessage(owner.module, bundleName, MENU_CONFIG_PREFIX + currentValue);
        }

        currentValue = newValue;

        if (!owner.notifyChanges) {
            owner.eventBus.post(new MenuItemChangedEvent());
        }
    }
}
