/*
 * Rebuilds the first two cells of the header grid after the status area is expanded or collapsed.
 * Expanded, the application status component goes top-right in the first cell, and a combined
 * server and IDE status row goes in the second. Collapsed, the server status label and the IDE
 * status label take those two cells directly.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.StatusLayoutChangedEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

class StatusLayoutUpdater implements Runnable {
    final ProjectView view;
    final StatusLayoutChangedEvent layoutState;

    StatusLayoutUpdater(ProjectView view, StatusLayoutChangedEvent layoutState) {
        this.view = view;
        this.layoutState = layoutState;
    }

    @Override
    public void run() {
        // Both cells are emptied first so that the new components can be placed at the same
        // coordinates.
        view.headerLayout.removeComponent(0, 0);
        view.headerLayout.removeComponent(1, 0);
        if (layoutState.isExpanded()) {
            HorizontalLayout statusLayout = new HorizontalLayout();
            statusLayout.setSpacing(true);
            statusLayout.setWidthUndefined();
            statusLayout.setStyleName("conn-status");
            statusLayout.addComponent(view.serverStatusLabel);
            statusLayout.addComponent(view.ideStatusLabel);

            view.headerLayout.addComponent(view.wrapComponent(view.appStatusComponent, Alignment.TOP_RIGHT), 0, 0);
            view.headerLayout.addComponent(view.wrapComponent(statusLayout), 1, 0);
        } else {
            view.headerLayout.addComponent(view.wrapComponent(view.serverStatusLabel, Alignment.TOP_RIGHT), 0, 0);
            view.headerLayout.addComponent(view.wrapComponent(view.ideStatusLabel), 1, 0);
        }
        // Marks the whole header dirty so the rearranged cells are sent to the client.
        view.headerLayout.markAsDirtyRecursive();
    }
}
