/*
 * Moves child views to a renamed parent. Each view of the given entity whose parent name equals
 * the old name, including null since Objects.equals matches two nulls, gets the new name and is
 * written through the owner's view store. A ConfigSyntaxException stops only that view's write: a
 * MessageEvent with the error details is posted to the owner's event bus and the loop continues.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;

import java.util.Objects;

class ParentNameTask implements Runnable {
    final EntityModel parentView;
    final String oldParentName;
    final String newParentName;
    final ConfigSyncListener owner;

    ParentNameTask(ConfigSyncListener owner, EntityModel parentView, String oldParentName, String newParentName) {
        this.owner = owner;
        this.parentView = parentView;
        this.oldParentName = oldParentName;
        this.newParentName = newParentName;
    }

    @Override
    public void run() {
        for (View view : parentView.getViews()) {
            if (Objects.equals(oldParentName, view.getParentName())) {
                view.setParentName(newParentName);
                try {
                    owner.viewStore.write(view);
                } catch (ConfigSyntaxException e) {
                    owner.eventBus.post(new MessageEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getDetails()));
                }
            }
        }
    }
}
