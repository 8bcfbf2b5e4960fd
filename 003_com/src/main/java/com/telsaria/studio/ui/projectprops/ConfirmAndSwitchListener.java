/*
 * Reacts to the closing of a confirmation dialog. Only a true answer leads to the owner's
 * stopTomcatAndSave, called with the flag captured when the listener was built.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.CloseCallback;

class ConfirmAndSwitchListener implements CloseCallback {
    final boolean flag;
    final ProjectPropertiesPage owner;

    ConfirmAndSwitchListener(ProjectPropertiesPage owner, boolean flag) {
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
