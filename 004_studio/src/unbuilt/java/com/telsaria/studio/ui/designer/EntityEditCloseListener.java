/*
 * Confirm callback that selects the given entity in the navigator, but only when the dialog closed
 * with a commit; a cancelled dialog leaves the selection unchanged.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;

class EntityEditCloseListener implements ConfirmListener {
    final Entity entity;
    final EntitiesNavigatorContent designer;

    EntityEditCloseListener(EntitiesNavigatorContent designer, Entity entity) {
        this.designer = designer;
        this.entity = entity;
    }

    @Override
    public void onClose(boolean committed) {
        if (committed) {
            designer.selectEntity(entity);
        }
    }
}
