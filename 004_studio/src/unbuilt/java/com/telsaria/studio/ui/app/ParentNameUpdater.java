/*
 * Renames a parent reference across all views of a project: each view whose parent name equals the
 * old name gets the new name and is written back through the owner's viewsWriter.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.ErrorNotification;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewDescriptor;

import java.util.Objects;

class ParentNameUpdater implements Runnable {
    final Entity project;
    final String oldParentName;
    final String newParentName;
    final ViewEditor owner;

    ParentNameUpdater(ViewEditor owner, Entity project, String oldParentName, String newParentName) {
        this.owner = owner;
        this.project = project;
        this.oldParentName = oldParentName;
        this.newParentName = newParentName;
    }

    @Override
    public void run() {
        for (ViewDescriptor view : project.getViews()) {
            // Objects.equals lets a null old name match views whose parent name is also null.
            if (Objects.equals(oldParentName, view.getParentName())) {
                view.setParentName(newParentName);
                try {
                    owner.viewsWriter.writeView(view);
                } catch (ConfigSyntaxException e) {
                    // A config with syntax errors is reported as an error notification on the
                    // owner's event bus, and the loop goes on with the remaining views.
                    owner.eventBus.post(new ErrorNotification("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getConfig()));
                }
            }
        }
    }
}
