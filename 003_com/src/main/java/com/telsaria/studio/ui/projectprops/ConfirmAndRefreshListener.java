/*
 * Handles the answer of a confirmation dialog. When the user confirms, it calls the owner's
 * stopTomcatAndSave with the stored flag; otherwise it takes no action.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.CloseCallback;

class ConfirmAndRefreshListener implements CloseCallback {
    final boolean flag;
    final ProjectPropertiesPage owner;

    ConfirmAndRefreshListener(ProjectPropertiesPage owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            this.owner.stopTomcatAndSave(this.flag);
        }

    }
}
