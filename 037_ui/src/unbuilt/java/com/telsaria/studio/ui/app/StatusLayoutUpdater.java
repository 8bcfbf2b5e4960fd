/*
 * Rebuilds the top row of the view's status grid for a connection state event. Both cells of row 0
 * are cleared first, so new components can be added at the same coordinates. When connected, the
 * connection status layout goes right-aligned into the first cell, and the IDE label and status
 * share a spaced, content-sized row in the second. Otherwise the IDE label and IDE status fill the
 * two cells directly.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

import com.telsaria.studio.common.event.ConnectionStateEvent;

class StatusLayoutUpdater implements Runnable {

    final ConnectionStateEvent connectionState;
    final ProjectView view;

    StatusLayoutUpdater(ProjectView view, ConnectionStateEvent connectionState) {
        this.view = view;
        this.connectionState = connectionState;
    }

    @Override
    public void run() {
        view.statusGrid.removeComponent(0, 0);
        view.statusGrid.removeComponent(1, 0);
        if (connectionState.isConnected()) {
            HorizontalLayout statusComp = new HorizontalLayout();
            statusComp.setSpacing(true);
            statusComp.setWidthUndefined();
            statusComp.setStyleName("conn-status");
            statusComp.addComponent(view.ideLabel);
            statusComp.addComponent(view.ideStatusLabel);
            view.statusGrid.addComponent(view.wrapComponentAligned(view.connStatusLayout, Alignment.TOP_RIGHT), 0, 0);
            view.statusGrid.addComponent(view.wrapComponent(statusComp), 1, 0);
        } else {
            view.statusGrid.addComponent(view.wrapComponentAligned(view.ideLabel, Alignment.TOP_RIGHT), 0, 0);
            view.statusGrid.addComponent(view.wrapComponent(view.ideStatusLabel), 1, 0);
        }
        // Marks the whole grid for repaint so the replaced cells reach the client.
        view.statusGrid.markAsDirtyRecursive();
    }
}
