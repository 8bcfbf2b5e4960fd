package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.ConfirmListener;

public class DiscardConfirmListener
    implements ConfirmListener {
    final ProjectPropertiesPage owner;
    final boolean changed;

    /**
     * A confirmed discard goes through stopProjectMigrateAndApply with the captured changed flag;
     * a cancel does nothing.
     */
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.stopProjectMigrateAndApply(changed);
        }
    }

    public DiscardConfirmListener(ProjectPropertiesPage owner, boolean changed) {
        this.owner = owner;
        this.changed = changed;
    }
}
