/*
 * Runnable that saves a view through the owner's view loader, choosing the write call by whether
 * the event marks the view as new. A config with syntax errors becomes a user notification on the
 * owner's event engine instead of an exception leaving run.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.exceptions.InvalidConfigAccessException;
import com.telsaria.studio.common.model.View;

class ViewWriter implements Runnable {
    final ViewChangeEvent event;
    final View view;
    final Changes listener;
    final ModelUpdateManager owner;

    ViewWriter(ModelUpdateManager owner, ViewChangeEvent event, View view,
               Changes listener) {
        this.owner = owner;
        this.event = event;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // A new view is written on its own; an existing view is written together with the
            // change listener passed in at construction.
            if (event.isNew())
                owner.viewLoader.writeView(view);
            else
                owner.viewLoader.writeView(view, listener);
        } catch (InvalidConfigAccessException e1) {
            // The failure is reported as a notification naming the invalid config path; the view
            // is not written and run returns normally.
            owner.eventEngine.post(new NotificationEvent("Cannot write view", "Cannot write view into config with syntax errors. Invalid config: " + e1.getConfigPath()));
        }
    }
}
