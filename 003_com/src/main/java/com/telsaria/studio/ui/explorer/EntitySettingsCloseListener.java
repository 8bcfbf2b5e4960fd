package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;
import com.vaadin.ui.Window;

public class EntitySettingsCloseListener implements Window.CloseListener {
    final DataModelNavigatorContent outer;
    public EntitySettingsCloseListener(DataModelNavigatorContent outer) {
        this.outer = outer;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // The cast requires this listener to be attached only to an EntitySettingsWindow.
        EntitySettingsWindow dlg = (EntitySettingsWindow) e.getWindow();
        // A saved dialog opens the entity. Any other close returns focus to the page container.
        if (dlg.isCommitted()) {
            outer.designEntity(dlg.getEntity(), true);
        } else {
            outer.pageContainer.defaultFocus();
        }
    }
}
