/*
 * Handles a click on an update notification row. When the row has a url, it asks for confirmation
 * first and ignores the release only once confirmed. Otherwise it ignores the release straight
 * away.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.ui.Button;

class ConfirmClickListener
    implements Button.ClickListener {
    final UpdateNotificationRow row;

    public void buttonClick(Button.ClickEvent event) {
        if (row.url != null) {
            // The url field serves as the message key, with the row name as its single format
            // argument.
            String message = row.owner.msg.getMessage(row.url, new Object[] {
                row.name
            });
            row.owner.app.showConfirmDialog(message, new ConfirmResultListener(this));
        } else {
            applyAndHide();
        }
    }

    /**
     * Shared by both click paths and by ConfirmResultListener: records the release as ignored,
     * hides the row, then asks the owner to refresh the visible update layout.
     */
    final void applyAndHide() {
        row.owner.ignoreRelease(row.name, row.detailsText);
        row.setVisible(false);
        row.owner.refreshVisibleUpdateLayout();
    }

    ConfirmClickListener(UpdateNotificationRow row) {
        this.row = row;
    }
}
