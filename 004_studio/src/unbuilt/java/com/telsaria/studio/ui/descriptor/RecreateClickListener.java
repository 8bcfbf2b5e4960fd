/*
 * Click handler for the recreate button. With no unsaved edits it regenerates the descriptor at
 * once. Otherwise it shows an OK/Cancel confirmation and regenerates only if the user confirms.
 */
package com.telsaria.studio.ui.descriptor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.common.CloseListener;
import com.vaadin.ui.Button;

class RecreateClickListener implements Button.ClickListener {

    final AppComponentDescriptorPage page;

    RecreateClickListener(AppComponentDescriptorPage page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (page.hasNoChanges()) {
            page.recreateDescriptor();
        } else {
            page.app.showConfirmDialogWithButtons(
                    page.messages.getMessage("AppComponentDescriptorPage.unsavedChanges"),
                    page.messages.getMessage(MessageKeys.OK),
                    page.messages.getMessage(MessageKeys.CANCEL),
                    (CloseListener) confirmed -> { if (confirmed) { page.recreateDescriptor(); }});
        }
    }
}
