package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.ConfirmListener;

public class ReloadConfirmListener
    implements ConfirmListener {
    final ProjectPropertiesPage owner;
    final boolean changed;

    /**
     * A negative answer does nothing; a positive one stops the project, migrates and applies with
     * the captured flag.
     */
    public void onClose(boolean flag) {
        if (flag) {
            owner.stopProjectMigrateAndApply(changed);
        }
    }

    public ReloadConfirmListener(ProjectPropertiesPage projectpropertiespage, boolean flag) {
        owner = projectpropertiespage;
        changed = flag;
    }
}
