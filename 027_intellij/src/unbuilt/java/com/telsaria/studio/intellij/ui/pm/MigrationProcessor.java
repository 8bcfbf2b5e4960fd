/*
 * Project service that moves a project to a new platform version by running the Migrator
 * extensions whose target versions lie between the current version and the requested one. The
 * constructor collects the migrators once, keyed by target version. migrate first compares the
 * major.minor parts. Equal versions just run postAction, and a downgrade only needs the user's
 * confirmation. An upgrade may first convert the module prefix, then shows the combined migrator
 * descriptions and runs each migrator in order. The first migrator error is reported and passed to
 * failCallback; postAction and the database update run only when every migrator succeeds.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MigrationProcessor {

    private Project project;
    private StudioProject studioProject;
    private Map<String, Migrator> migrators;
    private Logger log = Logger.getInstance(getClass());

    public static MigrationProcessor getInstance(Project project) {
        return ServiceManager.getService(project, MigrationProcessor.class);
    }

    public MigrationProcessor(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        Migrator[] migratorExtensions = Extensions.getExtensions(Migrator.CUBA_MIGRATOR);
        this.migrators = new HashMap<>(migratorExtensions.length);
        for (Migrator migrator : migratorExtensions) {
            // Two extensions with the same target version collide, and the later one in the
            // extension array replaces the earlier one.
            migrators.put(migrator.getTargetVersion(), migrator);
        }
    }

    public void migrate(String newVersion, Runnable postAction, Consumer<String> failCallback) {
        // For example, 7.1.3 against 7.1.0 gives 0 and needs no migration, while 7.2.0 against
        // 7.1.3 is positive and continues as an upgrade.
        int result = compareMajorMinor(newVersion, studioProject.getPlatformVersion());
        String oldVersion = studioProject.getPlatformVersion();
        if (result == 0) {
            log.debug("The same minor version, no migration required ({} -> {})", oldVersion, newVersion);
            postAction.run();
            return;
        } else if (result < 0) {
            log.debug("Downgrade required ({} -> {})", oldVersion, newVersion);

            // A downgrade runs no migrators; postAction runs only if the user confirms, and
            // otherwise nothing happens.
            if (StudioDialogManager.buildConfirmDialog(project)
                    .setCustomTitle(PmResourceBundle.message("processor.downgradeTitle"))
                    .setText(PmResourceBundle.message("processor.downgradeMsg"))
                    .build().showAndGet()) {
                postAction.run();
            }
            return;
        }

        if (!studioProject.isModulePrefixVariableDefined()) {
            boolean result2 = StudioDialogManager.buildConfirmDialog(project)
                    .setCustomTitle(PmResourceBundle.message("processor.dialogTitle"))
                    .setTextAsHtml(PmResourceBundle.message("ModulePrefixMigrator.migrateVersionMessage",
                            studioProject.getModulePrefix()))
                    .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                    .build().showAndGet();
            // Declining the module prefix conversion cancels the whole upgrade, including
            // postAction.
            if (!result2) {
                return;
            }
            ModulePrefixMigrator.getInstance(project).migrate(false);
        }

        // Versions come from the registered migrators' keys, and getBetween selects and orders
        // them, so the migrators run in that version order.
        List<String> orderedVersions = PlatformVersion.getBetween(new ArrayList<>(migrators.keySet()), oldVersion,
                newVersion);

        List<Migrator> applicableMigrators = new ArrayList<>();
        for (String orderedVersion : orderedVersions) {
            Migrator migrator = migrators.get(orderedVersion);
            applicableMigrators.add(migrator);
        }

        if (applicableMigrators.isEmpty()) {
            log.debug("No migrators found ({} -> {})", oldVersion, newVersion);
            postAction.run();
            return;
        }

        log.debug("Migrators for ({} -> {}): {}", oldVersion, newVersion, applicableMigrators.toString());

        // Options from all applicable migrators are merged into one map, and that map goes to
        // every migrator; when two migrators offer the same key, the later one's default wins.
        Map<String, Boolean> options = new LinkedHashMap<>();
        StringBuilder description = new StringBuilder();
        for (Migrator migrator : applicableMigrators) {
            description.append(migrator.getDescription());
            options.putAll(migrator.getOptions());
        }

        CubaDialogWrapper dialog = new MigrationInformationDialog(project,
                PmResourceBundle.message("processor.dialogMsg", newVersion),
                description.toString());
        // Cancelling the information dialog leaves the project untouched and calls neither
        // callback.
        if (dialog.showAndGet()) {
            for (Migrator migrator : applicableMigrators) {
                String error = migrator.migrate(project, newVersion, options);
                if (error != null) {
                    CubaNotificationsManager.showNotification(
                            PmResourceBundle.message("processor.failureMsg", error),
                            NotificationType.ERROR,
                            project);
                    failCallback.accept(PmResourceBundle.message("processor.failureMsg", error));
                    // Migrators after the failing one are skipped, and neither postAction nor the
                    // database update runs.
                    return;
                }
            }

            postAction.run();
            // The database update runs only after postAction has completed.
            DbUtils.getInstance(project).updateDatabase();
        }
    }

    /**
     * @param version      version to compare
     * @param otherVersion version to compare with
     * @return <code>0</code> if both versions have the same major and minor parts,
     * <code>CubaVersionComparator#compare</code> otherwise
     */
    public int compareMajorMinor(String version, String otherVersion) {
        // Only major.minor is compared for equality, so patch differences count as equal before
        // the full comparator is consulted.
        if (PlatformVersion.getMajorMinorNN(version).equals(PlatformVersion.getMajorMinorNN(otherVersion))) {
            return 0;
        }
        return new CubaVersionComparator().compare(version, otherVersion);
    }
}
