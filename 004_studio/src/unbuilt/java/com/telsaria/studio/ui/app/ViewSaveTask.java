/*
 * Writes a view from the editor: a new view is written whole, while an existing one is written as
 * only the changes described by the ChangeSet.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.event.ErrorNotification;
import com.telsaria.studio.common.event.ViewCreationState;
import com.telsaria.studio.common.exception.ConfigSyntaxException;
import com.telsaria.studio.common.model.ViewDescriptor;

class ViewSaveTask implements Runnable {
    final ViewCreationState mode;
    final ViewDescriptor view;
    final ChangeSet options;
    final ViewEditor owner;

    ViewSaveTask(ViewEditor owner, ViewCreationState mode, ViewDescriptor view, ChangeSet options) {
        this.owner = owner;
        this.mode = mode;
        this.view = view;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            if (mode.isNew()) {
                owner.viewsWriter.writeView(view);
            } else {
                owner.viewsWriter.writeViewChanges(view, options);
            }
        } catch (ConfigSyntaxException e) {
            owner.eventBus.post(new ErrorNotification("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e.getConfig()));
        }
    }
}
