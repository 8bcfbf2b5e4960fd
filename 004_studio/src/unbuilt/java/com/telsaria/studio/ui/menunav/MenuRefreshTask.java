/*
 * Sends a model update to the matching panel rebuild: web dependency models rebuild the web panel,
 * desktop ones the desktop panel, and any other model type is ignored.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.events.ModelUpdatedEvent;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.VaadinDependencies;

class MenuRefreshTask implements Runnable {

    final MenuNavigatorContent navigator;
    final ModelUpdatedEvent event;

    MenuRefreshTask(MenuNavigatorContent navigator, ModelUpdatedEvent event) {
        this.navigator = navigator;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.getModel() instanceof VaadinDependencies) {
            navigator.rebuildWebPanel();
        } else if (event.getModel() instanceof DesktopDependencies) {
            navigator.rebuildDesktopPanel();
        }
    }
}
