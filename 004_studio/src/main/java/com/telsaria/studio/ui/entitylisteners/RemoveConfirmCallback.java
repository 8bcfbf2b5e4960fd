/*
 * Keeps the listener chosen for removal until the confirm dialog closes. It removes the listener
 * through the navigator only when ok is true; a cancel leaves the model unchanged.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.ui.common.ConfirmListener;

class RemoveConfirmCallback implements ConfirmListener {
    final EntityListenersNavigator owner;
    final EntityListener entity;

    RemoveConfirmCallback(EntityListenersNavigator owner, EntityListener entity) {
        this.owner = owner;
        this.entity = entity;
    }

    @Override
    public void onClose(boolean ok) {
        if (ok) {
            owner.removeListener(entity);
        }
    }
}
