/*
 * Acts on the options dialog result according to the option index it reports.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.app.OptionsDialog;

class ProjectCloseListener implements OptionsDialog.Listener {
    final ProjectPropertiesPage owner;

    ProjectCloseListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }

    public void onClose(int i) {
        // Index 0 only re-enables the project view. Index 1 first saves with false and calls
        // notifyChanged, then re-enables it. Any other index does nothing.
        if (i == 0) {
            owner.projectView.setEnabled(true);
        } else if (i == 1) {
            owner.save(false);
            owner.notifyChanged();
            owner.projectView.setEnabled(true);
        }
    }
}
