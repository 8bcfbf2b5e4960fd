/*
 * Decides what happens when a project moves to another base version, by comparing the target group
 * with the project's current one. An equal version runs the follow-up action at once, and a
 * downgrade asks first through RunOnConfirmListener. An upgrade gathers the registered migrators
 * for the versions in between and shows one dialog with their descriptions and options. Its
 * MigrationConfirmListener migrates and then runs the action.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ProjectsGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.vaadin.server.Sizeable.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user for confirmation and runs the migrators needed to move the project to a new platform version.
 */
public class MigrationRunner {

    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;
    Messages messages;
    private Project project;

    /**
     * Keyed by Migrator.getVersion(); if two migrators report the same version, the later one in
     * the constructor's list replaces the earlier.
     */
    private Map<String,Migrator> migratorsByVersion;

    public MigrationRunner(List<Migrator> sortedMigrators, App app, Messages messages, Project project) {
        this.app = app;
        this.messages = messages;
        this.project = project;
        this.migratorsByVersion = new HashMap<>(sortedMigrators.size());

        for (Migrator migrator : sortedMigrators) {
            migratorsByVersion.put(migrator.getVersion(), migrator);
        }
    }

    public void runMigrations(ProjectsGroup newVersion, Runnable runOnConfirm) {
        Project project = this.project;

        // The sign picks the branch: 0 runs the action directly, below 0 is treated as a
        // downgrade, above 0 as an upgrade.
        int cubaVersionIsLess = BaseProjectVersions.compare(newVersion, project.getBaseProjectsGroup());

        if (cubaVersionIsLess == 0) {
            log.debug("The same minor version, no migration required ({} -> {})", project.getBaseProjectsGroup().getVersion(), newVersion.getVersion());
            runOnConfirm.run();
        } else if (cubaVersionIsLess < 0) {
            log.debug("Downgrade required ({} -> {})", project.getBaseProjectsGroup().getVersion(), newVersion.getVersion());

            OptionsDialog.show(app, messages.getMessage("processor.downgradeTitle"),
                    messages.getMessage("processor.downgradeMsg"),
                    new String[]{
                            messages.get(Messages.Common.OK),
                            messages.get(Messages.Common.CANCEL)
                    },
                    new RunOnConfirmListener(this, runOnConfirm)
            );
        } else {
            // The candidates are the migrators' own keys, narrowed by getVersionsBetween against
            // the current and target versions; the order of the returned list becomes the order
            // the migrators run in.
            List<String> versions = BaseProjectVersions.getVersionsBetween(new ArrayList<>(migratorsByVersion.keySet()),
                    project.getBaseProjectsGroup().getVersion(), newVersion.getVersion());

            List<Migrator> migrators = new ArrayList<>();

            for (String version : versions) {
                migrators.add(migratorsByVersion.get(version));
            }

            // Nothing is registered for this span, so the action runs without asking the user.
            if (migrators.isEmpty()) {
                log.debug("No migrators found ({} -> {})", project.getBaseProjectsGroup().getVersion(), newVersion.getVersion());
                runOnConfirm.run();
            } else {
                log.debug("Migrators for ({} -> {}): {}",
                        project.getBaseProjectsGroup().getVersion(), newVersion.getVersion(), migrators.toString());

                // Insertion order keeps options in migrator order; when two migrators give a
                // default for the same key, the later one's value wins. The same map instance
                // reaches both the dialog and the listener, so any value the dialog stores in it
                // is what migrate receives.
                Map<String, Boolean> config = new LinkedHashMap<>();
                StringBuilder message = new StringBuilder(messages.format("processor.dialogMsg", new Object[]{newVersion.toString()}));

                // Each description is appended directly after the formatted intro or the previous
                // description; no separator is added here.
                for (Migrator migrator : migrators) {
                    message.append(migrator.getDescription());
                    config.putAll(migrator.getConfigDefaults());
                }

                // Cancel, or any button but the first, leaves the project untouched because the
                // listener acts only on button 0.
                OptionsDialog.showWithOptions(app, messages.getMessage("processor.dialogTitle"),
                        message.toString(),
                        new String[]{
                                messages.getMessage("processor.dialogOk"),
                                messages.getMessage("processor.dialogCancel")
                        },
                        config,
                        new MigrationConfirmListener(this, migrators, newVersion, config, runOnConfirm)
                ).setWidth(600, Unit.PIXELS);
            }
        }
    }
}
