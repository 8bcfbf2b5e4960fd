/*
 * Handles the answer of an options dialog. Choosing option 0 closes the owner's page through
 * closePage(true); any other option leaves the page open.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.app.OptionsDialog;

public class SingleConfirmCloseListener implements OptionsDialog.Listener {
    final ProjectPropertiesPage owner;

    public SingleConfirmCloseListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            this.owner.pageContainer.closePage(true);
        }

    }
}
