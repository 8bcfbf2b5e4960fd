/*
 * Handles the closing of an entity selection window: when the window was committed with a
 * selection, the chosen entity is added to the owner's beans container and selected in its table.
 * Focus then returns to that table, whether or not anything was chosen.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.vaadin.ui.Window;

class EntityWindowCloseListener implements Window.CloseListener {
    final EntityListenerPropertiesPanel owner;

    EntityWindowCloseListener(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        // Any window other than an EntitySelectWindow makes this cast throw ClassCastException.
        EntitySelectWindow entitySelectWindow = (EntitySelectWindow) closeEvent.getWindow();
        if (entitySelectWindow.isCommitted()) {
            Entity entity = entitySelectWindow.getSelectedEntity();
            if (entity != null) {
                owner.beans.addBean(entity);
                // Selecting the new row also enables Delete through SelectionEnabledListener.
                owner.useEntitiesTable.setValue(entity);
            }
        }

        owner.useEntitiesTable.focus();
    }
}
