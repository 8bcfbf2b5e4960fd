/*
 * Answers a delete confirmation for one entity: on true the owner removes that entity, and on
 * false nothing changes.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class EntityCloseListener implements ConfirmListener {
    final Entity entity;
    final DataModelNavigatorContent owner;

    EntityCloseListener(DataModelNavigatorContent owner, Entity entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void onClose(boolean delete) {
        if (delete) {
            owner.removeEntity(entity);
        }
    }
}
