/*
 * Decides what to do when a project's platform group is switched to a new version, and runs the
 * version migrators this needs. Migrator extensions are loaded once, in the constructor, into a
 * map keyed by target version. migrate compares the new group with the project's current group by
 * major.minor. It confirms a downgrade, or runs the module prefix migration first if needed, then
 * shows one dialog listing the selected migrators and runs them in order. The outcome goes to the
 * caller's callbacks.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.telsaria.studio.intellij.ui.dialog.ActionInfo;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationProcessor {

    private Project project;

    private StudioProject studioProject;

    /**
     * Registered Migrator extensions keyed by getTargetVersion; if two extensions share a target
     * version, the one put last replaces the other.
     */
    private Map<String, Migrator> migrators;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Returns the project-level service instance, so the migrator map is built once per project
     * rather than on each call.
     */
    public static MigrationProcessor getInstance(Project project) {
        return ServiceManager.getService(project, MigrationProcessor.class);
    }

    public MigrationProcessor(Project project, StudioProject studioProject) {
        this.project = project;
        this.studioProject = studioProject;
        // kotlin-compiler 1.4.32's Extensions has no getExtensions(ExtensionPointName); the point gives the same.
        Migrator[] extensions = Migrator.CUBA_MIGRATOR.getExtensions();
        // Sized to the extension count, since each extension adds at most one key.
        migrators = new HashMap<>(extensions.length);
        for (Migrator extension : extensions) {
            migrators.put(extension.getTargetVersion(), extension);
        }
    }

    /**
     * The callbacks are not always called: cancelling the downgrade, module prefix or migration
     * dialog returns without calling either one.
     */
    public void migrate(BaseProjectsGroup newProjectGroup, Runnable onSuccess,
                        Consumer<String> onFailure) {
        // The new group is the first argument, so a negative result means the new version is older
        // than the current one and is a downgrade.
        int compareMajorMinor = compareMajorMinor(newProjectGroup, studioProject.getBaseProjectsGroup());
        String oldVersion = studioProject.getBaseProjectsGroup().getVersion();
        if (compareMajorMinor == 0) {
            log.debug("The same minor version, no migration required ({} -> {})", oldVersion, newProjectGroup.getVersion());
            onSuccess.run();
            return;
        } else if (compareMajorMinor < 0) {
            log.debug("Downgrade required ({} -> {})", oldVersion, newProjectGroup.getVersion());
            // A downgrade runs no migrators; pressing OK only lets the caller go on through
            // onSuccess.
            CubaDialogWrapper dialog = (CubaDialogWrapper) StudioDialogManager.createMultipleActionsDialog(project,
                    PmResourceBundle.message("processor.downgradeTitle"),
                    PmResourceBundle.message("processor.downgradeMsg"),
                    new ActionInfo(CommonBundle.getOkButtonText(), DialogWrapper.OK_EXIT_CODE),
                    new ActionInfo(CommonBundle.getCancelButtonText(), DialogWrapper.CANCEL_EXIT_CODE)
            );
            int exitValue = dialog.showAndGetExitCode();
            if (exitValue == DialogWrapper.OK_EXIT_CODE) {
                onSuccess.run();
            }
            return;
        }

        // The module prefix migration runs before any version migrator, and declining it stops the
        // whole migration before any migrator runs.
        if (!studioProject.isModulePrefixVariableDefined()) {
            DialogWrapper dialog2 = (DialogWrapper) StudioDialogManager.createConfirmDialog(project,
                    PmResourceBundle.message("processor.dialogTitle"),
                    PmResourceBundle.message("ModulePrefixMigrator.migrateVersionMessage", studioProject.getModulePrefix()),
                    CommonBundle.getContinueButtonText(),
                    CommonBundle.getCancelButtonText()
            );
            if (!dialog2.showAndGet()) {
                return;
            }

            ModulePrefixMigrator.getInstance(project).migrate(false);
        }

        List<String> candidates = new ArrayList<>(migrators.keySet());
        // Keeps only the registered target versions that PlatformVersion.getBetween places between
        // the old and new versions, in the order it returns them, which is the order the migrators
        // later run in.
        List<String> migrateVersions = PlatformVersion.getBetween(candidates, oldVersion, newProjectGroup.getVersion());
        List<Migrator> migrators = new ArrayList<>();
        for (String version : migrateVersions) {
            migrators.add(this.migrators.get(version));
        }
        // An upgrade within a range with no registered migrator counts as success with no dialog.
        if (migrators.isEmpty()) {
            log.debug("No migrators found ({} -> {})", oldVersion, newProjectGroup.getVersion());
            onSuccess.run();
            return;
        }

        log.debug("Migrators for ({} -> {}): {}", oldVersion, newProjectGroup.getVersion(), migrators.toString());

        // A LinkedHashMap keeps the options in migrator order; if two migrators declare the same
        // key, putAll lets the later one's default win.
        Map<String, Boolean> options = new LinkedHashMap<>();
        StringBuilder descriptionBuilder = new StringBuilder(PmResourceBundle.message("processor.dialogMsg", newProjectGroup.toString()));
        for (Migrator migrator : migrators) {
            descriptionBuilder.append(migrator.getDescription());
            options.putAll(migrator.getOptions());
        }
        // This dialog shows the combined descriptions only; the options map is passed to every
        // migrator as gathered here.
        CubaDialogWrapper dialog3 = (CubaDialogWrapper) StudioDialogManager.createMultipleActionsDialog(project,
                PmResourceBundle.message("processor.dialogTitle"),
                descriptionBuilder.toString(),
                new ActionInfo(PmResourceBundle.message("processor.dialogOk"), DialogWrapper.NEXT_USER_EXIT_CODE),
                new ActionInfo(PmResourceBundle.message("processor.dialogCancel"), DialogWrapper.CANCEL_EXIT_CODE)
        );
        int exitValue3 = dialog3.showAndGetExitCode();
        if (exitValue3 != DialogWrapper.NEXT_USER_EXIT_CODE) {
            return;
        }
        String error = null;
        // Migrators run in sequence and stop at the first one that returns a non-null error
        // string; the ones already run are not undone.
        for (Migrator migrator : migrators) {
            error = migrator.migrate(project, newProjectGroup.getVersion(), options);
            if (error != null) {
                break;
            }
        }
        if (error == null) {
            // The database update is started only after onSuccess has run, and only when every
            // migrator returned null.
            onSuccess.run();

            DbUtils.getInstance(project).updateDatabase();
        } else {
            // The same failure message goes to the user as an error notification and to the caller
            // through onFailure.
            CubaNotificationsManager.showNotification(PmResourceBundle.message("processor.failureMsg", error), NotificationType.ERROR, project);
            onFailure.accept(PmResourceBundle.message("processor.failureMsg", error));
        }
    }

    /**
     * The migrators whose target versions lie between the two versions, in the order migrate runs them.
     */
    public List<Migrator> getVersionMigrators(String fromVersion, String toVersion) {
        List<Migrator> versionMigrators = new ArrayList<>();
        // Repeats the version selection used in migrate, so this list matches what migrate would
        // run for the same two versions.
        for (String version : PlatformVersion.getBetween(new ArrayList<>(migrators.keySet()), fromVersion, toVersion)) {
            versionMigrators.add(migrators.get(version));
        }
        return versionMigrators;
    }

    /**
     * Compares major.minor parts of specified versions.
     * Returns 0 if both groups have the same major.minor version, otherwise the result of comparing full versions.
     *
     * @param g1 first group
     * @param g2 second group
     * @return major.minor comparison result
     */
    public int compareMajorMinor(BaseProjectsGroup g1, BaseProjectsGroup g2) {
        // The groups must have the same name, where two null names count as equal; otherwise an
        // IllegalArgumentException is thrown.
        if (!Objects.equals(g1.getName(), g2.getName())) throw new IllegalArgumentException("groups must have the same name");
        // Patch differences are ignored here: for example 7.1.2 and 7.1.5 share 7.1 and give 0, so
        // migrate needs no migration.
        if (getMajorMinor(g1).equals(getMajorMinor(g2))) {
            return 0;
        }
        // Only a major.minor difference reaches the full comparison, so for these inputs the
        // result is not 0 in practice.
        return new CubaVersionComparator().compare(g1.getVersion(), g2.getVersion());
    }

    public String getMajorMinor(BaseProjectsGroup g) {
        return PlatformVersion.getMajorMinor(g.getVersion());
    }
}
