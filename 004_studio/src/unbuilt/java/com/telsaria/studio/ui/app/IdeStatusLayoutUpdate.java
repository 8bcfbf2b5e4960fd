/*
 * Rebuilds the first row of the view's status grid when a layout event arrives. Both cells are
 * cleared first so new components can take them. In combined mode the database status goes in the
 * left cell and the IDE label and status sit side by side on the right. Otherwise the IDE label
 * and the IDE status take one cell each.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.IdeStatusLayoutEvent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;

class IdeStatusLayoutUpdate implements Runnable {
    final IdeStatusLayoutEvent event;
    final ProjectView view;

    IdeStatusLayoutUpdate(final ProjectView view, final IdeStatusLayoutEvent event) {
        this.view = view;
        this.event = event;
    }

    @Override
    public void run() {
        view.statusGrid.removeComponent(0, 0);
        view.statusGrid.removeComponent(1, 0);
        if (event.isCombined()) {
            HorizontalLayout h = new HorizontalLayout();
            h.setSpacing(true);
            h.setWidthUndefined();
            h.addComponent(view.ideLabel);
            h.addComponent(view.ideStatusLabel);

            view.statusGrid.addComponent(view.wrapComponentAligned(view.databaseStatusLayout, Alignment.TOP_RIGHT), 0, 0);
            view.statusGrid.addComponent(view.wrapComponent(h), 1, 0);
        } else {
            view.statusGrid.addComponent(view.wrapComponentAligned(view.ideLabel, Alignment.TOP_RIGHT), 0, 0);
            view.statusGrid.addComponent(view.wrapComponent(view.ideStatusLabel), 1, 0);
        }
        // Marks the whole grid for repaint so the swapped cells reach the client.
        view.statusGrid.markAsDirtyRecursive();
    }
}
