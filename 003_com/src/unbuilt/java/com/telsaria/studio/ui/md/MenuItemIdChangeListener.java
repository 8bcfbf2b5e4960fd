/*
 * Keeps a menu item's localized "menu-config." message key in step with its id. When the id
 * changes, the key for the old id is renamed to the new id and removed, unless the new key already
 * has a default value. The listener then remembers the new id and posts a MenuChangedEvent unless
 * the page is read-only.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.vaadin.data.Property;

import java.util.Map;
import java.util.Objects;

class MenuItemIdChangeListener implements Property.ValueChangeListener {

    private static final String CONFIG_PREFIX = "menu-config.";

    final MenuItemPage owner;

    private String itemId;

    public MenuItemIdChangeListener(MenuItemPage owner, String itemId) {
        this.owner = owner;
        this.itemId = itemId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        // In a read-only app, edits leave messages and the remembered id untouched.
        if (owner.app4.isReadOnly()) {
            return;
        }

        String newValue = (String) valueChangeEvent.getProperty().getValue();
        if (Objects.equals(itemId, newValue)) {
            return;
        }

        String bundle = owner.itemsProvider.getMessagePack(
                owner.context);

        Map<?, ?> map = owner.itemsProvider.findMessage(owner.context, bundle, CONFIG_PREFIX + newValue).getValues();

        // If menu-config.<new> already has a default value, it and the old key are left alone;
        // otherwise, for example for a change from "a" to "b", menu-config.a is renamed to
        // menu-config.b (skipped for empty ids) and then removed.
        if (map.get("default") == null) {
            if (!Strings.isNullOrEmpty(newValue)) {
                owner.itemsProvider.renameMessage(owner.context, bundle,
                        CONFIG_PREFIX + itemId, CONFIG_PREFIX + newValue, ExceptionFormatter.toCaption(newValue));
            }
            owner.itemsProvider.removeMessage(owner.context, bundle, CONFIG_PREFIX + itemId);
        }

        // Remembered so the next change renames from this value.
        itemId = newValue;

        if (!owner.readOnly) {
            owner.sourceProvider.post(new MenuChangedEvent());
        }
    }
}
