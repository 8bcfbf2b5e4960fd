/*
 * Close handler for the entity settings window. When the dialog was committed, the entity is
 * opened in the designer. Any other close restores default focus in the navigator's page
 * container.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.ui.Window;

public class EntitySettingsCloseListener implements Window.CloseListener {
    final DataModelNavigatorContent navigator;
    public EntitySettingsCloseListener(DataModelNavigatorContent navigator) {
        this.navigator = navigator;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // Precondition: this listener may be attached only to an EntitySettingsWindow, because the
        // cast throws ClassCastException for any other window.
        EntitySettingsWindow dlg = (EntitySettingsWindow) e.getWindow();
        // A saved dialog opens the entity. Any other close returns focus to the page container.
        if (dlg.isCommitted()) {
            navigator.designEntity(dlg.getEntity(), true);
        } else {
            navigator.pageContainer.defaultFocus();
        }
    }
}
