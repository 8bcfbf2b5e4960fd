/*
 * Confirmation callback for a save: a positive answer calls stopProjectMigrateAndApply with the
 * changed flag fixed at construction, and a negative answer does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.common.ConfirmListener;

public class SaveConfirmListener
    implements ConfirmListener {
    final ProjectPropertiesPage owner;
    final boolean changed;

    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.stopProjectMigrateAndApply(changed);
        }
    }

    public SaveConfirmListener(ProjectPropertiesPage owner, boolean changed) {
        this.owner = owner;
        this.changed = changed;
    }
}
