/*
 * Options dialog listener that re-enables the owner's project view only when option 0 is chosen
 * and ignores every other index.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.app.OptionsDialog;

class ProjectCloseOkListener implements OptionsDialog.Listener {
    final ProjectPropertiesPage owner;

    ProjectCloseOkListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }

    public void onClose(int i) {
        if (i == 0) {
            owner.projectView.setEnabled(true);
        }
    }
}
