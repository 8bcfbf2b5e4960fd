/*
 * Opens a localized-message editor for a menu item's configuration text when its button is
 * clicked. It reads the item's id, builds a message key with the menu-config prefix, and shows the
 * edit context as a window only when editMainMessage accepts that key for the config handler
 * layout's module.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class MenuConfigClickListener implements Button.ClickListener {
    final AbstractMenuItemLayout owner;
    final Item item;
    final ItemEditField configHandler;

    MenuConfigClickListener(ItemEditField configHandler, AbstractMenuItemLayout owner, Item item) {
        this.configHandler = configHandler;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The id property must exist on the item, since its value is read without a null check; a
        // blank value takes the fallback below.
        String menuItemId = (String) item.getItemProperty("id").getValue();
        // Fall back to the screen name when the item has no id
        if (StringUtils.isBlank(menuItemId)) {
            Property screenNameProp = item.getItemProperty("screen");
            menuItemId = screenNameProp == null ? "null" : (String)screenNameProp.getValue();
        }
        // The editor opens only when editMainMessage returns true.
        if (configHandler.editContext.editMainMessage(configHandler.layout.module,
                "msg://menu-config." + menuItemId)) {
            configHandler.layout.app.showWindow(configHandler.editContext);
        }
    }

}
