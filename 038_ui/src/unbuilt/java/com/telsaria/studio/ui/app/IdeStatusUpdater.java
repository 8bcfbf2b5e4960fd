/*
 * Updates the IDE status label from a connection event. When connected, it shows the "on" message
 * with the connector's port and enables the label. Otherwise it shows the "off" message and
 * disables the label.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.IdeConnectionEvent;

class IdeStatusUpdater implements Runnable {
    final ProjectView view;
    final IdeConnectionEvent state;

    IdeStatusUpdater(ProjectView view, IdeConnectionEvent state) {
        this.view = view;
        this.state = state;
    }

    @Override
    public void run() {
        if (state.isConnected()) {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOn", new Object[]{view.ideConnector.getPort()}));
            view.ideStatusLabel.setEnabled(true);
        } else {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOff"));
            view.ideStatusLabel.setEnabled(false);
        }
    }
}
