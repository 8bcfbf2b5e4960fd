package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.attribute.AttributeWindow;
import com.vaadin.ui.Window;

/**
 * Adds the attribute to the panel only if the attribute window was committed. Focus returns to the
 * table in both cases.
 */
class EditorCloseListener implements Window.CloseListener {
    final EntityPropertiesPanel panel;

    EditorCloseListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        AttributeWindow editor = (AttributeWindow) e.getWindow();
        if (editor.isCommitted()) {
            Attribute newEntity = editor.getAttribute();

            // create new attribute (from popup window)
            panel.addAttribute(newEntity);
            panel.updateDataStoreField();
        }

        panel.attributeTable.focus();
    }
}
