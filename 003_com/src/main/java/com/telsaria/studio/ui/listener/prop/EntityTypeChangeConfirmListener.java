/*
 * Receives the answer to the dialog raised when the entity type changes while entities are already
 * listed. On confirmation it empties the owner's bean list and the table selection, records the
 * new type, and adds it if eligible. On refusal it writes the previously accepted type back into
 * the entityType field.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;

class EntityTypeChangeConfirmListener implements ConfirmListener {
    final Entity entity;
    final EntityTypeChangeListener owner;

    EntityTypeChangeConfirmListener(EntityTypeChangeListener owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.owner.beans.removeAllItems();
            owner.owner.useEntitiesTable.setValue(null);
            // The new type is stored before it is added, so the next change is compared against
            // this confirmed type rather than the old one.
            owner.owner.prevEntityType = entity;
            owner.addEntityIfSupported(entity);
        } else {
            //restore original value of entityType
            owner.owner.form.getField("entityType").setValue(owner.owner.prevEntityType);
        }
    }
}
