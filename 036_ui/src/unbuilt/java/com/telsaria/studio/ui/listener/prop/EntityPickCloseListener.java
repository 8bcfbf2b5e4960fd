/*
 * Handles the answer to the confirm dialog opened when the entity type changes. On confirm it
 * clears the used-entities table and its selection, records the new type as the panel's confirmed
 * type and applies it through the owner. On cancel it puts the combo box back to the previous
 * confirmed type.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;

class EntityPickCloseListener implements ConfirmListener {

    final EntityTypeChangeListener owner;
    final Entity entityType;

    EntityPickCloseListener(EntityTypeChangeListener owner, Entity entityType) {
        this.owner = owner;
        this.entityType = entityType;
    }

    @Override
    public void onClose(boolean ok) {
        if (ok) {
            owner.panel.entityContainer.removeAllItems();
            owner.panel.listTable.setValue(null);

            // Stored before applying, so a later cancel restores the combo box to this type.
            owner.panel.entityType = entityType;
            owner.applyEntityType(entityType);
        } else {
            // Cancelled: restore the previously chosen entity type
            owner.panel.form.getField("entityType").setValue(owner.panel.entityType);
        }
    }
}
