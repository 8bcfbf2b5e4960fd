package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.IdeStatusEvent;

/**
 * Running shows the IDE instance count with the label enabled. Otherwise the label shows the off
 * text and is disabled.
 */
class IdeStatusUpdate implements Runnable {
    final IdeStatusEvent event;
    final ProjectView view;

    IdeStatusUpdate(final ProjectView view, final IdeStatusEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.isRunning()) {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOn", view.ideInfo.getInstanceCount()));
            view.ideStatusLabel.setEnabled(true);
        } else {
            view.ideStatusLabel.setValue(view.messages.getMessage("ProjectView.ideStatusOff"));
            view.ideStatusLabel.setEnabled(false);
        }
    }
}
