/*
 * Applies the result of the entity selection window when it closes. A confirmed, non-null choice
 * is appended to the owner's container and selected in the table, and the table's value listener
 * then enables Delete. Focus returns to the table in every case, including cancel.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.vaadin.ui.Window;

class EntityWindowCloseListener implements Window.CloseListener {
    final EntityListenerPropertiesPanel owner;

    EntityWindowCloseListener(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        EntitySelectWindow sub = (EntitySelectWindow) e.getWindow();
        if (sub.isConfirmed()) {
            Entity selectedElement = sub.getSelected();
            if (selectedElement != null) {
                owner.entityContainer.addBean(selectedElement);
                owner.entityTable.setValue(selectedElement);
            }
        }
        owner.entityTable.focus();
    }
}
