/*
 * Handles the answer to the migration confirmation dialog. On the first button it runs the
 * migrators in list order against the target version, and every migrator gets the same config map.
 * The follow-up action runs only when all of them succeed.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.vaadin.ui.Notification;

import java.util.List;
import java.util.Map;

class MigrationConfirmListener implements OptionsDialog.Listener {
    final List<Migrator> migrators;
    final BaseProjectsGroup newVersion;
    final Map<String, Boolean> config;
    final Runnable runnable;

    final MigrationProcessor owner;

    MigrationConfirmListener(MigrationProcessor owner, List<Migrator> migrators, BaseProjectsGroup newVersion, Map<String, Boolean> config, Runnable runnable) {
        this.owner = owner;
        this.migrators = migrators;
        this.newVersion = newVersion;
        this.config = config;
        this.runnable = runnable;
    }


    @Override
    public void onClose(int button) {
        if (button == 0) {
            for (Migrator migrator : migrators) {
                boolean migrated = migrator.migrate(newVersion.getVersion(), config);

                // The first failure shows an error notification and returns at once, so later
                // migrators and the follow-up action are skipped; earlier migrators' changes are
                // not undone here.
                if (!migrated) {
                    Notification.show(owner.msg.get("processor.failureTitle"), owner.msg.get("processor.failureMsg"),
                            Notification.Type.ERROR_MESSAGE);

                    return;
                }
            }

            runnable.run();
        }
    }
}
