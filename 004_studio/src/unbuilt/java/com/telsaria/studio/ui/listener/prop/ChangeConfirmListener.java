/*
 * Receives the answer to the dialog shown when the entity type changes while entities are listed.
 * Confirming clears the list, makes the new type current and adds it back if it qualifies;
 * declining puts the previous type back into the entityType field.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;

class ChangeConfirmListener implements ConfirmListener {
    final EntityTypeChangeListener owner;
    final Entity entityType;

    ChangeConfirmListener(EntityTypeChangeListener entityTypeChangeListener, Entity entity) {
        owner = entityTypeChangeListener;
        entityType = entity;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.owner.useForEntitiesContainer.removeAllItems();
            owner.owner.currentEntityType = entityType;
            owner.addEntityIfValid(entityType);
        } else {
            owner.owner.form.getField("entityType").setValue(owner.owner.currentEntityType);
        }
    }
}
