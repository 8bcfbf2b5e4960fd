/*
 * Decides which migrations to apply when a project's base projects group changes version.
 * Migrations are indexed by their version string, and migrate compares the minor versions of the
 * current and target groups. For the same minor version, or when no migration lies between the
 * two, it runs the callback at once. A downgrade asks for confirmation, and an upgrade lists the
 * descriptions and options of the applicable migrations in a dialog; in both cases the dialog
 * callback receives needMigration instead of it being run here.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.StudioDialog;
import com.vaadin.server.Sizeable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     Applies the required migrators when update global project libraries
 * </p>
 *
 */
public class MigrationProcessor {
    /**
     * If two migrations report the same version, the one later in the list replaces the earlier
     * one.
     */
    private Map<String, Migration> migrators;
    private Logger log = LoggerFactory.getLogger(getClass());
    private App app;

    Messages messages;
    private Project project;

    public MigrationProcessor(List<Migration> migrations, App app, Messages messages, Project project) {
        this.app = app;
        this.messages = messages;
        this.project = project;

        migrators = new HashMap<>(migrations.size());
        for (Migration migration : migrations) {
            migrators.put(migration.getVersion(), migration);
        }
    }

    public void migrate(BaseProjectGroup targetGroup, Runnable needMigration) {
        // The sign selects the path: zero means the same minor version, negative a downgrade and
        // positive an upgrade.
        int change = ProjectGroupUtils.compareMinorVersions(targetGroup, project.getBaseProjectsGroup());
        if (change == 0) {
            log.debug("The same minor version, no migration required " + "({} -> {})",
                    project.getBaseProjectsGroup().getVersion(),
                    targetGroup.getVersion());
            needMigration.run();
            return;
        }
        else if(change < 0) {
            log.debug("Downgrade required ({} -> {})",
                    project.getBaseProjectsGroup().getVersion(),
                    targetGroup.getVersion());
            StudioDialog.show(app,
                    messages.getMessage("processor.downgradeTitle"),
                    messages.getMessage("processor.downgradeMsg"),
                    new String[]{messages.getMessage(MessageKeys.OK), messages.getMessage(MessageKeys.CANCEL)},
                    new DowngradeCallback(this, needMigration));
            return;
        }

        // Upgrade
        List<String> versions = ProjectGroupUtils.getVersionsBetween(
                new ArrayList<>(migrators.keySet()),
                project.getBaseProjectsGroup().getVersion(),
                targetGroup.getVersion());
        // This local list shadows the field, which is reached through this.migrators.
        List<Migration> migrators = new ArrayList<>();
        for (String version : versions) {
            migrators.add(this.migrators.get(version));
        }

        if (migrators.isEmpty()) {
            log.debug("No migrators found ({} -> {})",
                    project.getBaseProjectsGroup().getVersion(),
                    targetGroup.getVersion());
            needMigration.run();
            return;
        }

        log.debug("Migrators for ({} -> {}): {}",
                project.getBaseProjectsGroup().getVersion(),
                targetGroup.getVersion(),
                migrators.toString());

        // Options are merged in migration order, and when two migrations use the same key, the
        // later default wins.
        Map<String, Boolean> params = new LinkedHashMap<>();
        // Descriptions are appended directly after the formatted message, with no separators.
        StringBuilder sb = new StringBuilder(messages.formatMessage("processor.dialogMsg", targetGroup.toString()));
        for (Migration migration : migrators) {
            sb.append(migration.getDescription());
            params.putAll(migration.getDefaultParams());
        }

        StudioDialog.showWithOptions(app,
                messages.getMessage("processor.dialogTitle"),
                sb.toString(),
                new String[]{
                        messages.getMessage("processor.dialogOk"),
                        messages.getMessage("processor.dialogCancel")},
                params,
                new MigrationCallback(this, migrators, targetGroup, params, needMigration))
                .setWidth(600, Sizeable.Unit.PIXELS);
    }

}
