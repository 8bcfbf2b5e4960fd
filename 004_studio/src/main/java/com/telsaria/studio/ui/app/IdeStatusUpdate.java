package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.IdeConnectionStateChangeEvent;

/**
 * Connected shows the IDE port with the label enabled. Otherwise the label shows the off
 * text and is disabled.
 */
class IdeStatusUpdate implements Runnable {
    final IdeConnectionStateChangeEvent event;
    final ProjectView view;

    IdeStatusUpdate(final ProjectView view, final IdeConnectionStateChangeEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        if (event.isConnected()) {
            view.ideStatusLab.setValue(view.msg.format("ProjectView.ideStatusOn", view.config.getIdePort()));
            view.ideStatusLab.setEnabled(true);
        } else {
            view.ideStatusLab.setValue(view.msg.get("ProjectView.ideStatusOff"));
            view.ideStatusLab.setEnabled(false);
        }
    }
}
