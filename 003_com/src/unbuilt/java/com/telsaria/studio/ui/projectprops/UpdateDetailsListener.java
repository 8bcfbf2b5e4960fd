/*
 * Opens an information dialog for an update row. It shows the row's name and latest version, with
 * a single OK option handled by DialogCloseListener.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Messages;
import com.vaadin.ui.Button;

class UpdateDetailsListener implements Button.ClickListener {
    final UpdateNotificationRow row;

    UpdateDetailsListener(UpdateNotificationRow row) {
        this.row = row;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // latestVersion is read at click time because it is a non-final field of the row.
        this.row.owner.app.showOptionDialog(this.row.owner.messages.getMessage("ProjectNavigatorContent.updateDetails"), this.row.owner.messages.format("ProjectNavigatorContent.updateDetailsText", new Object[]{this.row.name, this.row.latestVersion}), new String[]{this.row.owner.messages.get(Messages.Common.OK)}, new DialogCloseListener(this));
    }
}
