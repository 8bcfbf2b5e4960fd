/*
 * Updates the IDE status label from an IDE connection event. When connected, the label shows the
 * localized on text with the notifier's port and is enabled. When disconnected, it shows the off
 * text and is disabled.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.IdeStateEvent;

class IdeStatusUpdater implements Runnable {

    final IdeStateEvent ideState;
    final ProjectView view;

    IdeStatusUpdater(ProjectView view, IdeStateEvent ideState) {
        this.view = view;
        this.ideState = ideState;
    }

    @Override
    public void run() {
        if (ideState.isConnected()) {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOn", view.notifier.getPort()));
            view.ideStatusLabel.setEnabled(true);
        } else {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOff"));
            view.ideStatusLabel.setEnabled(false);
        }
    }
}
