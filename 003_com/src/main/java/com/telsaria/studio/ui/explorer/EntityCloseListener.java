/*
 * Confirmation callback that removes the given entity from the navigator when onClose receives
 * true; on false the entity is left as it is.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;

public class EntityCloseListener implements ConfirmListener {
    final Entity entity;
    final DataModelNavigatorContent navigator;

    public EntityCloseListener(DataModelNavigatorContent navigator, Entity entity) {
        this.navigator = navigator;
        this.entity = entity;
    }

    @Override
    public void onClose(boolean doSave) {
        if (doSave)
            navigator.removeEntity(entity);
    }
}
