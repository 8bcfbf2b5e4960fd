/*
 * Updates the IDE status label from an IDE status event. When connected, it shows a message
 * formatted with the port from view.ide and enables the label; otherwise it shows the off message
 * and disables the label.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.IdeStatus;

class IdeStatusUpdater implements Runnable {

    final ProjectView view;
    final IdeStatus ideStatus;

    IdeStatusUpdater(ProjectView view, IdeStatus ideStatus) {
        this.view = view;
        this.ideStatus = ideStatus;
    }

    @Override
    public void run() {
        if (ideStatus.isConnected()) {
            view.ideStatusLabel.setValue(view.messages.formatMessage("ProjectView.ideStatusOn", view.ide.getPort()));
            view.ideStatusLabel.setEnabled(true);
        } else {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOff"));
            view.ideStatusLabel.setEnabled(false);
        }
    }
}
