/*
 * Handles a row's ignore button. If the row has a confirmation message key, it asks first and
 * dismisses the row only on confirmation; otherwise it dismisses the row at once.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class IgnoreUpdateListener implements Button.ClickListener {
    final UpdateNotificationRow row;

    IgnoreUpdateListener(UpdateNotificationRow row) {
        this.row = row;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (this.row.ignoreMessageKey != null) {
            String message = this.row.owner.messages.format(this.row.ignoreMessageKey, new Object[]{this.row.name});
            this.row.owner.app.showConfirmDialog(message, new ConfirmIgnoreListener(this));
        } else {
            this.dismissRow();
        }

    }

    /**
     * Records the release as ignored, hides the row, then calls updateVisibility. The order means
     * the navigator sees the row already hidden.
     */
    final void dismissRow() {
        this.row.owner.addIgnoredRelease(this.row.name, this.row.id);
        this.row.setVisible(false);
        this.row.owner.updateVisibility();
    }
}
