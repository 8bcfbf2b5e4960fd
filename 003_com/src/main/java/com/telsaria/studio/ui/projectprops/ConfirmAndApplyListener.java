/*
 * Passes a confirmation dialog's answer to the owning page. Only a confirmed close calls
 * stopTomcatAndSave, with the flag fixed at construction; a declined close does nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.CloseCallback;

class ConfirmAndApplyListener implements CloseCallback {
    final boolean flag;
    final ProjectPropertiesPage owner;

    ConfirmAndApplyListener(ProjectPropertiesPage owner, boolean flag) {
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
