/*
 * Rebuilds the two top cells of the view's status grid after a connection status change. When
 * connected, the connection indicator goes in the first cell and a row holding the connection and
 * IDE labels goes in the second. Otherwise each of the two labels fills one cell on its own.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.events.ConnectionStatus;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

class ConnectionStatusUpdater implements Runnable {

    final ProjectView view;
    final ConnectionStatus status;

    ConnectionStatusUpdater(ProjectView view, ConnectionStatus status) {
        this.view = view;
        this.status = status;
    }

    @Override
    public void run() {
        // Both cells are emptied before refilling, so each status change starts from an empty row
        // whatever was shown before.
        view.statusLayout.removeComponent(0, 0);
        view.statusLayout.removeComponent(1, 0);
        if (status.isConnected()) {
            HorizontalLayout connStatusLayout = new HorizontalLayout();
            connStatusLayout.setSpacing(true);
            connStatusLayout.setWidthUndefined();
            connStatusLayout.setStyleName("conn-status");
            connStatusLayout.addComponent(view.connectionStatusLabel);
            connStatusLayout.addComponent(view.ideStatusLabel);
            view.statusLayout.addComponent(view.wrapAligned(view.connectionIndicator, Alignment.TOP_RIGHT), 0, 0);
            view.statusLayout.addComponent(view.wrapInCell(connStatusLayout), 1, 0);
        } else {
            view.statusLayout.addComponent(view.wrapAligned(view.connectionStatusLabel, Alignment.TOP_RIGHT), 0, 0);
            view.statusLayout.addComponent(view.wrapInCell(view.ideStatusLabel), 1, 0);
        }
        // Marks the whole status area for resending, since the cells now hold new wrapper
        // components.
        view.statusLayout.markAsDirtyRecursive();
    }
}
