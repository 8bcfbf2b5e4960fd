/*
 * Adds the attribute to the properties panel and refreshes the panel's data store field when a
 * closed create-attribute window reports a commit. Focus returns to the attributes table either
 * way.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.vaadin.ui.Window;

public class EditorCloseListener implements Window.CloseListener {
    final EntityPropertiesPanel panel;

    public EditorCloseListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // The cast assumes this listener is only added to a CreateAttributeWindow; any other
        // window throws ClassCastException here.
        CreateAttributeWindow editor = (CreateAttributeWindow) e.getWindow();
        if (editor.isCommitted()) {
            EntityAttribute newEntity = editor.getAttribute();

            // create new attribute (from popup window)
            panel.addAttribute(newEntity, true);
            panel.updateDataStoreField();
        }

        panel.attributesTable.focus();
    }
}
