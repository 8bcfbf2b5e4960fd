/*
 * Confirmation callback for a revert: a confirmed answer calls the page's
 * stopProjectMigrateAndApply with the changed flag captured at construction, while a cancelled one
 * does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.ConfirmListener;

public class RevertConfirmListener
    implements ConfirmListener {
    final ProjectPropertiesPage owner;
    final boolean changed;

    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.stopProjectMigrateAndApply(changed);
        }
    }

    public RevertConfirmListener(ProjectPropertiesPage owner, boolean changed) {
        this.owner = owner;
        this.changed = changed;
    }
}
