/*
 * Shows a details dialog for one update row when its button is clicked, with a localized title,
 * the row's module name and version put into the body text, and a single OK option.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.MessageKeys;
import com.vaadin.ui.Button;

class UpdateDetailsListener implements Button.ClickListener {
    final UpdateNotificationRow row;

    UpdateDetailsListener(UpdateNotificationRow row) {
        this.row = row;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The name and version go to the message format in that order, and the options array holds
        // only the OK caption.
        row.owner.app.showOptionsDialog(
                row.owner.msg.getMessage("ProjectNavigatorContent.updateDetails"),
                row.owner.msg.format("ProjectNavigatorContent.updateDetailsText",
                        new Object[]{row.name,
                        row.version}),
                new String[]{row.owner.msg.getMessage(MessageKeys.OK)},
                new EmptyCloseListener(this));
    }
}
