/*
 * Turns each project data import into notifications about newer platform releases, updatable
 * add-ons and an overridden platform version. projectImported starts the release check on a pooled
 * thread while a flag is clear and runs the add-on scan on another pooled thread. The
 * overridden-version and bundle checks run on every import. UI work is handed back through
 * invokeLater. getReleaseInfo compares the repository's base project groups with the project's
 * current version and drops releases the user chose to ignore, while ignoreRelease appends to the
 * per-type ';'-separated ignore lists kept in the project state.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.service.AddonUpdatesChecker;
import com.telsaria.studio.intellij.appcomponents.service.AddonsService;
import com.telsaria.studio.intellij.notify.StudioBundleUpdatesNotifications;
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BaseProjectsUpdatesNotifications implements ProjectDataImportedListener {
    private Logger log = Logger.getInstance(getClass());
    /**
     * Set when the check starts and cleared again if no release notification is displayed. If no
     * release qualifies, every later import checks again.
     */
    private volatile boolean platformUpdatesShown;
    /**
     * Set only inside the invokeLater that shows the warning, so until that runnable has run each
     * import may queue the warning again.
     */
    private boolean versionOverriddenNotificationShown;

    Project project;
    StudioProject studioProject;
    private BaseProjectsUpdates baseProjectsUpdates;
    private BaseProjectsRepo baseProjectsRepo;
    private ProjectState projectConfigState;

    /**
     * Resolves the project services once, then registers this instance for import events of this
     * project.
     */
    public BaseProjectsUpdatesNotifications(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.baseProjectsUpdates = BaseProjectsUpdates.getInstance(project);
        this.baseProjectsRepo = BaseProjectsRepo.getInstance();
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();

        ProjectDataImportedListener.subscribe(project, this);
    }

    public static BaseProjectsUpdatesNotifications getInstance(Project project) {
        return project.getComponent(BaseProjectsUpdatesNotifications.class);
    }

    @Override
    public void projectImported() {
        // The flag is set before the background check starts so later imports skip it.
        // showPlatformVersionNotification clears it again when nothing is shown or the check
        // throws.
        if (!platformUpdatesShown) {
            platformUpdatesShown = true;
            showNotification();
        }
        // Runs on every import regardless of the release flag.
        showVersionOverriddenNotification();

        StudioBundleUpdatesNotifications.getInstance().showNotification(project);
    }

    private void showNotification() {
        // The release lookup runs on a pooled thread. Only the notification itself goes back to
        // the UI thread.
        AppExecutorUtil.getAppExecutorService().execute(this::showPlatformVersionNotification);

        // The add-on scan is skipped for a disposed project. Its result is shown through
        // invokeLater because notifications are UI work.
        if (!project.isDisposed()) {
            AppExecutorUtil.getAppExecutorService()
                    .execute(() -> {
                        Set<AppComponentDescriptor> components =
                                AddonUpdatesChecker.getInstance(project).findUpdatableAddons();

                        ApplicationManager.getApplication().invokeLater(() ->
                                showAppComponentsUpdateNotification(components));
                    });
        }
    }

    private void showPlatformVersionNotification() {
        try {
            // Passing true hides releases listed in the project's ignore lists.
            Map<ReleaseType, String> releaseInfo = getReleaseInfo(true);

            if (releaseInfo.size() > 0) {
                ShowNewReleasesAction notificationAction =
                        new ShowNewReleasesAction(this,
                                PmResourceBundle.message("ProjectNavigatorContent.updateDetails"),
                                releaseInfo);

                // The plural message is chosen when more than one release type qualifies, e.g.
                // both BUGFIX and MINOR.
                String releasesMessage = releaseInfo.size() > 1 ?
                        PmResourceBundle.message("ProjectNavigatorContent.newReleases") :
                        PmResourceBundle.message("ProjectNavigatorContent.newRelease");

                ApplicationManager.getApplication().invokeLater(() -> {
                    CubaNotificationsManager.showNotification(
                            null,
                            releasesMessage,
                            NotificationType.INFORMATION,
                            project,
                            null,
                            new NotificationAction[] {notificationAction},
                            true
                    );
                });
            } else {
                // Clearing the flag makes the next import repeat the check.
                platformUpdatesShown = false;
            }
        } catch (Exception e) {
            platformUpdatesShown = false;
            log.warn("Failed to show new release notification", e);
        }
    }

    /**
     * Returns up to one entry per release type, each only if it is newer than the matching part of
     * the current version. The bug fix is compared with the full version, the minor with the
     * major-minor part and the major with the major part. For example, with current 7.1.3, a
     * latest bug fix of 7.1.5 compares greater and is kept.
     */
    @NotNull
    public Map<ReleaseType, String>  getReleaseInfo(boolean respectIgnored) {
        // Throws when the project has no base projects group. The caller's catch then logs the
        // failure and clears the release flag.
        String currentVersion = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();

        List<BaseProjectsGroup> groups = baseProjectsRepo.getGroups(
                studioProject,
                studioProject.getCubaRepositoryNN(),
                true);

        Map<ReleaseType, String> updatesInfo = new HashMap<>();

        String bugFix = baseProjectsUpdates.getLatestBugFixRelease(groups, currentVersion);
        if (bugFix != null &&
                PlatformVersion.compare(bugFix, currentVersion) > 0 &&
                (!respectIgnored || !isBugFixIgnored(bugFix))) {
            updatesInfo.put(ReleaseType.BUGFIX, bugFix);
        }

        String minor = baseProjectsUpdates.getLatestMinorRelease(groups, currentVersion);
        if (minor != null &&
                PlatformVersion.compare(minor, PlatformVersion.getMajorMinorNN(currentVersion)) > 0 &&
                (!respectIgnored || !isMinorIgnored(minor))) {
            updatesInfo.put(ReleaseType.MINOR, minor);
        }

        String major = baseProjectsUpdates.getLatestMajorRelease(groups);
        if (major != null &&
                PlatformVersion.compare(major, PlatformVersion.getMajor(currentVersion)) > 0 &&
                (!respectIgnored || !isMajorIgnored(major))) {
            updatesInfo.put(ReleaseType.MAJOR, major);
        }
        return updatesInfo;
    }

    /**
     * An empty set shows nothing. Otherwise the message lists the count and the comma-joined
     * add-on names.
     */
    private void showAppComponentsUpdateNotification(Set<AppComponentDescriptor> updatableAddons) {
        if (!updatableAddons.isEmpty()) {
            List<String> addonsNames = updatableAddons.stream()
                    .map(AppComponentDescriptor::getName)
                    .collect(Collectors.toList());

            Runnable callback = () -> AddonsService.getInstance(project).showAddonsDialog(AddonsDialogTab.UPDATES);

            // Clicking expires the notification first, then opens the add-ons dialog on its
            // Updates tab in a later UI event.
            NotificationListener listener = (notification, event) -> {
                notification.expire();
                ApplicationManager.getApplication().invokeLater(callback);
            };

            CubaNotificationsManager.showNotification(
                    PmResourceBundle.message("AppComponents.update.notification.caption"),
                    PmResourceBundle.message("AppComponents.update.notification.description",
                            addonsNames.size(), String.join(", ", addonsNames)),
                    NotificationType.INFORMATION,
                    project, listener, true);
        }
    }

    /**
     * The warning is built only when checkVersionOverridden reports the project's platform version
     * as overridden.
     */
    private void showVersionOverriddenNotification() {
        if (!versionOverriddenNotificationShown
                && PlatformVersion.checkVersionOverridden(studioProject.getPlatformVersion(), studioProject)) {
            VersionOverriddenNotificationAction notificationAction =
                    new VersionOverriddenNotificationAction(
                            this,
                            PmResourceBundle.message("VersionOverriddenWarning.details")
                    );

            ApplicationManager.getApplication().invokeLater(() -> {
                CubaNotificationsManager.showNotification(
                        null,
                        PmResourceBundle.message("VersionOverriddenWarning.notificationMessage",
                                studioProject.getPlatformVersion()),
                        NotificationType.WARNING,
                        project,
                        null,
                        new NotificationAction[] {notificationAction},
                        true
                );
                versionOverriddenNotificationShown = true;
            });
        }
    }

    /**
     * A major counts as ignored only by an exact entry in the MAJOR list.
     */
    private boolean isMajorIgnored(String major) {
        String majors = projectConfigState.getIgnoredReleases(ReleaseType.MAJOR);
        return containsRelease(majors, major);
    }

    /**
     * A minor is also hidden when its major part is in the MAJOR list, so ignoring a major hides
     * its minors.
     */
    private boolean isMinorIgnored(String minor) {
        String minors = projectConfigState.getIgnoredReleases(ReleaseType.MINOR);
        return isMajorIgnored(PlatformVersion.getMajor(minor)) || containsRelease(minors, minor);
    }

    /**
     * The cascade continues through isMinorIgnored, so a bug fix is hidden by its own entry, its
     * major-minor entry or its major entry.
     */
    private boolean isBugFixIgnored(String bugFix) {
        String bugFixes = projectConfigState.getIgnoredReleases(ReleaseType.BUGFIX);
        return isMinorIgnored(PlatformVersion.getMajorMinorNN(bugFix)) || containsRelease(bugFixes, bugFix);
    }

    private boolean containsRelease(String releases, String release) {
        // Ignored releases are a ';'-separated string matched entry by entry. A null or empty string
        // means nothing is ignored.
        return !StringUtils.isEmpty(releases) && Arrays.asList(releases.split(";")).contains(release);
    }

    /**
     * Appends a version to the ignore list of the given type and adds ';' only between entries.
     * For example, "7.2" plus "7.3" gives "7.2;7.3", and "7.2;" plus "7.3" gives the same.
     * getIgnoredReleases must return non-null here because isEmpty is called on it. Duplicates are
     * not checked.
     */
    final void ignoreRelease(String version, ReleaseType type) {
        String currentViolations = projectConfigState.getIgnoredReleases(type);

        StringBuilder builder = new StringBuilder();
        builder.append(currentViolations);

        if (!currentViolations.isEmpty() && !currentViolations.endsWith(";")) {
            builder.append(';');
        }
        builder.append(version);

        // Writes straight into the state's map, so later getIgnoredReleases calls see the new
        // entry.
        projectConfigState.ignoredReleases.put(type, builder.toString());
    }
}
