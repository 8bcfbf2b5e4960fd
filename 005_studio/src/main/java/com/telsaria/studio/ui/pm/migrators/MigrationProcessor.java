/*
 * Decides whether a project's base projects group can move to a new version directly, needs
 * confirmation as a downgrade, or needs migrators to run first. Migrators are indexed by target
 * version. For an upgrade, the versions lying between the current and new versions pick which
 * migrators apply. Their descriptions and options are merged into one dialog, which hands them to
 * a confirm listener together with the success callback. The callback runs at once when the
 * versions match or no migrator applies.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationProcessor {

    /**
     * Keyed by each migrator's target version; a later migrator with the same target replaces an
     * earlier one.
     */
    private Map<String, Migrator> migrators;
    private Logger log = LoggerFactory.getLogger(getClass());
    private App app;
    Messages msg;
    private Project project;

    public MigrationProcessor(List<Migrator> migrators, App app, Messages msg, Project project) {
        this.app = app;
        this.msg = msg;
        this.project = project;
        this.migrators = new HashMap<>(migrators.size());
        for (Migrator migrator : migrators) {
            this.migrators.put(migrator.getTargetVersion(), migrator);
        }
    }

    public void migrate(BaseProjectsGroup newGroup, Runnable onSuccess) {
        // Only the major and minor parts are compared, so versions that differ beyond them count
        // as equal; a negative result is handled as a downgrade.
        int compare = BaseProjectVersions.compareMajorMinor(newGroup, project.getBaseProjectsGroup());
        if (compare == 0) {
            log.debug("The same minor version, no migration required ({} -> {})",
                    project.getBaseProjectsGroup().getVersion(), newGroup.getVersion());
            onSuccess.run();
        } else {
            if (compare < 0) {
                log.debug("Downgrade required ({} -> {})", project.getBaseProjectsGroup().getVersion(), newGroup.getVersion());
                OptionsDialog.show(app, msg.get("processor.downgradeTitle"), msg.get("processor.downgradeMsg"),
                        new String[]{msg.get(Messages.Common.OK), msg.get(Messages.Common.CANCEL)},
                        new RunOnConfirmListener(this, onSuccess));
            } else {
                // BaseProjectVersions picks, from the known target versions, those lying between
                // the current and new versions.
                List<String> migratorVersions = BaseProjectVersions.getBetween(
                        new ArrayList<>(migrators.keySet()),
                        project.getBaseProjectsGroup().getVersion(),
                        newGroup.getVersion()
                );

                final List<Migrator> toExecute = new ArrayList<>();
                for (String migratorVersion : migratorVersions) {
                    toExecute.add(migrators.get(migratorVersion));
                }

                if (toExecute.isEmpty()) {
                    log.debug("No migrators found ({} -> {})",
                            project.getBaseProjectsGroup().getVersion(), newGroup.getVersion());
                    onSuccess.run();
                } else {
                    log.debug("Migrators for ({} -> {}): {}",
                            new Object[]{project.getBaseProjectsGroup().getVersion(), newGroup.getVersion(),
                            toExecute.toString()});

                    // Insertion order keeps the options in migrator order for the dialog; when two
                    // migrators share a key, the later value wins.
                    final Map<String, Boolean> options = new LinkedHashMap<>();
                    // Each description is appended straight after the formatted header and after
                    // the previous description, with no separator added here.
                    StringBuilder sb = new StringBuilder(msg.format("processor.dialogMsg", new Object[]{newGroup.toString()}));
                    for (Iterator<Migrator> iterator = toExecute.iterator(); iterator.hasNext();) {
                        Migrator migrator = iterator.next();
                        sb.append(migrator.getDescription());
                        options.putAll(migrator.getOptions());
                    }

                    // The listener gets the same options map instance the dialog is given.
                    OptionsDialog dialog = OptionsDialog.show(
                            app,
                            msg.get("processor.dialogTitle"),
                            sb.toString(),
                            new String[]{
                                    msg.get("processor.dialogOk"),
                                    msg.get("processor.dialogCancel")
                            },
                            options,
                            new MigrationConfirmListener(this, toExecute, newGroup, options, onSuccess));
                    dialog.setWidth(600, Sizeable.Unit.PIXELS);
                }
            }
        }
    }
}
