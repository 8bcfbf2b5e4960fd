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
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.stopProjectMigrateAndApply(changed);
        }
    }

    public ReloadConfirmListener(ProjectPropertiesPage owner, boolean changed) {
        this.owner = owner;
        this.changed = changed;
    }
}
