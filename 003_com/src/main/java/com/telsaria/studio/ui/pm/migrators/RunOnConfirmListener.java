/*
 * Runs the given action only when the dialog closes with the first button (index 0); any other
 * button does nothing.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.ui.app.OptionsDialog;

class RunOnConfirmListener implements OptionsDialog.Listener {
    final Runnable runnable;

    final MigrationProcessor owner;

    RunOnConfirmListener(MigrationProcessor owner, Runnable runnable) {
        this.owner = owner;
        this.runnable = runnable;
    }


    @Override
    public void onClose(int button) {
        if (button == 0) {
            runnable.run();
        }
    }
}
