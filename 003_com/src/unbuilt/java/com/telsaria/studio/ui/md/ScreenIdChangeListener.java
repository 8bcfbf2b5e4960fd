/*
 * Renames the localized "menu-config." message key when a screen item's id or screen value
 * changes, using the module's message pack. It skips read-only apps, unchanged values and modules
 * without a pack. If the new key already has a default value the old key is kept; otherwise the
 * old key is renamed (non-null values only) and removed.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.ExceptionFormatter;
import com.vaadin.data.Property;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class ScreenIdChangeListener implements Property.ValueChangeListener {

    private String itemId;

    private static final String CONFIG_PREFIX = "menu-config.";

    final MenuScreenItemEditor owner;

    public ScreenIdChangeListener(MenuScreenItemEditor owner, String itemId) {
        this.owner = owner;
        this.itemId = itemId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.app3.isReadOnly()) {
            return;
        }

        String newValue = (String) event.getProperty().getValue();
        if (Objects.equals(itemId, newValue)) {
            return;
        }

        String bundle = owner.backendService.getMessagePack(owner.module);
        // A blank pack leaves itemId unchanged and posts no event, so the next change still
        // compares against the old value.
        if (StringUtils.isBlank(bundle)) {
            return;
        }

        Map<?, ?> map = owner.backendService.findMessage(owner.module, bundle, CONFIG_PREFIX + newValue).getValues();

        if (map.get("default") == null) {
            if (newValue != null) {
                owner.backendService.renameMessage(owner.module, bundle, CONFIG_PREFIX + itemId,
                        CONFIG_PREFIX + newValue, ExceptionFormatter.toScreenCaption(newValue, owner.project));
            }
            owner.backendService.removeMessage(owner.module, bundle, CONFIG_PREFIX + itemId);
        }

        // For example, changes a to b and then b to c rename menu-config.a to menu-config.b, then
        // menu-config.b to menu-config.c.
        itemId = newValue;

        // No event is posted while the editor is still loading.
        if (!owner.loading) {
            owner.eventBus.post(new MenuChangedEvent());
        }

    }
}
