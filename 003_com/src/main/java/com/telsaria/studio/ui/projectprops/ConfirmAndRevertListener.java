/*
 * Waits for a confirmation dialog to close. If the user confirmed, it asks the owning page to
 * stopTomcatAndSave using the flag given at construction; a refusal is ignored.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.CloseCallback;

class ConfirmAndRevertListener implements CloseCallback {
    final boolean flag;
    final ProjectPropertiesPage owner;

    ConfirmAndRevertListener(ProjectPropertiesPage owner, boolean flag) {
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
