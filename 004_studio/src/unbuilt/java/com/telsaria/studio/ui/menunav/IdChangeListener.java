/*
 * Keeps a menu item's caption message in step with its id: when the id field changes, the message
 * under menu-config.<old id> moves to menu-config.<new id>, and the editor may be notified.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.CommonUtils;
import com.vaadin.data.Property;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class IdChangeListener implements Property.ValueChangeListener {

    /**
     * The id seen on the last handled change; the next rename starts from this key.
     */
    private String previousId;
    private static final String MENU_CONFIG_PREFIX = "menu-config.";

    final MenuItemEditor editor;

    public IdChangeListener(MenuItemEditor outer, String previousId) {
        this.editor = outer;
        this.previousId = previousId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (editor.app2.isReadOnlyMode()) {
            return;
        }

        String newId = (String) event.getProperty().getValue();

        if (Objects.equals(previousId, newId)) {
            // no need for processing, just skip
            return;
        }

        String val = editor.screenRepository.getMessagesPack(editor.menuItem2);
        // Returning here leaves previousId unchanged, so the next change still renames from the
        // older id.
        if (StringUtils.isBlank(val)) {
            return;
        }

        // A default value already stored under the new key blocks both the rename and the removal;
        // for example, changing a to b while menu-config.b is set touches no message, yet
        // previousId still becomes b.
        boolean conflictWithParent = editor.screenRepository.findMessage(editor.menuItem2, val, MENU_CONFIG_PREFIX + newId)
                .getValues().get("default") != null;

        if (!conflictWithParent) {
            // copy the message to the new key unless the new id is null
            if (newId != null) {
                editor.screenRepository.renameMessage(editor.menuItem2, val, MENU_CONFIG_PREFIX + previousId,
                       MENU_CONFIG_PREFIX + newId, CommonUtils.toScreenCaption(newId, editor.project2));
            }

            // remove the old key only if the new one has no message yet
            editor.screenRepository.removeMessage(editor.menuItem2, val, MENU_CONFIG_PREFIX + previousId);
        }

        previousId = newId;

        if (!editor.notifyChanges) {
            editor.eventBus.post(new MenuItemChangedEvent());
        }
    }
}
