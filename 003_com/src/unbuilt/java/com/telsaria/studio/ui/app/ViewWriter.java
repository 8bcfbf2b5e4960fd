package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.config.ConfigSyntaxException;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.model.View;

/**
 * Persists one view after a change event. New views are written whole; existing ones are updated
 * using the change set.
 */
class ViewWriter implements Runnable {
    final ViewChangeEvent event;
    final View view;
    final ChangeSet listener;
    final EntityModelSynchronizer owner;

    ViewWriter(EntityModelSynchronizer owner, ViewChangeEvent event, View view,
               ChangeSet listener) {
        this.owner = owner;
        this.event = event;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (event.isNewView())
                owner.viewConfigWriter.writeView(view);
            else
                owner.viewConfigWriter.updateView(view, listener);
        } catch (ConfigSyntaxException e1) {
            owner.eventBus.post(new NotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getConfigName()));
        }
    }
}
