/*
 * Updates the IDE status label from one event. When the IDE is running, the label shows the on
 * message with the port from unusedEventSource and is enabled; otherwise it shows the off message
 * and is disabled.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.IdeStatusEvent;

class IdeStatusUpdater implements Runnable {
    final IdeStatusEvent event;
    final ProjectView view;

    IdeStatusUpdater(ProjectView view, IdeStatusEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (this.event.isRunning()) {
            this.view.ideOffLabel.setValue(this.view.messages.getMessage("ProjectView.ideStatusOn", new Object[]{Integer.valueOf(this.view.unusedEventSource.getPort())}));
            this.view.ideOffLabel.setEnabled(true);
            return;
        }
        this.view.ideOffLabel.setValue(this.view.messages.getMessage("ProjectView.ideStatusOff"));
        this.view.ideOffLabel.setEnabled(false);
    }
}
