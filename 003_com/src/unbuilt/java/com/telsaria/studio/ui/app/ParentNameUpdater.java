/*
 * Moves every view of the entity whose parent name equals the old name over to the new name, and
 * writes each changed view back through the owner's config writer. Objects.equals makes the match
 * null-aware, so a null old name matches only views that have no parent name. A config syntax
 * error on one view becomes a notification, and the loop goes on with the remaining views.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.config.ConfigSyntaxException;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;

import java.util.Objects;

class ParentNameUpdater implements Runnable {
    final Entity entity;
    final String oldParentName;
    final String newParentName;
    final EntityModelSynchronizer owner;

    ParentNameUpdater(EntityModelSynchronizer owner, Entity entity, String oldParentName,
                      String newParentName) {
        this.owner = owner;
        this.entity = entity;
        this.oldParentName = oldParentName;
        this.newParentName = newParentName;
    }

    @Override
    public void run() {
        for (View existingView : entity.getViews()) {
            if (Objects.equals(oldParentName, existingView.getParentName())) {
                // The parent name is changed in memory before the write, so it stays changed even
                // if the write then fails.
                existingView.setParentName(newParentName);
                try {
                    owner.viewConfigWriter.writeView(existingView);
                } catch (ConfigSyntaxException e1) {
                    owner.eventBus.post(new NotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getConfigName()));
                }
            }
        }
    }
}
