/*
 * Shows two kinds of per-project update notifications after project data is imported: newer
 * platform releases of the project's base projects group, and add-ons that can be updated. The
 * constructor subscribes the instance to import events and registers it with the project's
 * disposer. Each import then queues up to two delayed tasks on separate single-thread schedulers,
 * and disposal stops both schedulers. getReleaseInfo compares the project version with the
 * repository groups for the bugfix, minor and major lines and drops releases the user has ignored.
 * Ignored releases are kept as ';'-separated strings in the project config state, the add-on
 * opt-out is a boolean in the project's properties, and all UI work runs on the event dispatch
 * thread through invokeLater.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.service.AddonUpdatesChecker;
import com.telsaria.studio.intellij.appcomponents.service.AddonsService;
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.PmResourceBundle.message;

public class BaseProjectsUpdatesNotifications implements ProjectDataImportedListener, Disposable {
    /**
     * Both delays start together in projectImported, so the add-on check fires 60 seconds after
     * the platform release check.
     */
    private static long PLATFORM_UPDATE_NOTIFICATION_DELAY_SEC = 60;
    private static long APP_COMPONENTS_UPDATE_NOTIFICATION_DELAY_SEC = 120;
    private Logger log = Logger.getInstance(this.getClass());
    /**
     * Written on the event dispatch thread once the release notification is shown and read from
     * the importing thread, hence volatile. It limits the release notification to one per
     * instance.
     */
    private volatile boolean platformUpdatesShown;

    Project project;
    private StudioProject studioProject;
    private BaseProjectsUpdates baseProjectsUpdates;
    private BaseProjectsRepo baseProjectsRepo;
    private ProjectState projectConfigState;
    /**
     * Each kind of check gets its own scheduler. Both are created in the constructor and shut down
     * in dispose.
     */
    private ScheduledExecutorService platformVersionUpdateService;
    private ScheduledExecutorService appComponentsUpdateService;

    public BaseProjectsUpdatesNotifications(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.baseProjectsUpdates = BaseProjectsUpdates.getInstance(project);
        this.baseProjectsRepo = BaseProjectsRepo.getInstance();
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();
        platformVersionUpdateService = Executors.newSingleThreadScheduledExecutor();
        appComponentsUpdateService = Executors.newSingleThreadScheduledExecutor();

        // Subscribing makes projectImported run on every import. Registering with the project ties
        // dispose to the project's lifetime, so pending tasks are cancelled when the project
        // closes.
        ProjectDataImportedListener.subscribe(project, this);

        Disposer.register(project, this);
    }

    public static BaseProjectsUpdatesNotifications getInstance(Project project) {
        return project.getComponent(BaseProjectsUpdatesNotifications.class);
    }

    @Override
    public void projectImported() {
        // A closed project gets no tasks, because they would otherwise run against its disposed
        // services.
        if (!project.isDisposed()) {
            // Setting up display of base projects updates info
            if (!platformUpdatesShown) {
                // A second import before the delay elapses can still queue another task. The flag
                // check inside the event-thread runnable then drops the duplicate.
                platformVersionUpdateService.schedule(this::showPlatformVersionNotification,
                        PLATFORM_UPDATE_NOTIFICATION_DELAY_SEC, TimeUnit.SECONDS);
            }

            // Setting up App Components update notification
            Runnable scheduled = () -> {
                // The add-on lookup runs on the scheduler thread, off the event dispatch thread,
                // and only the resulting set is passed to the UI step.
                Set<AppComponentDescriptor> updatableAddons = AddonUpdatesChecker.getInstance(project).findUpdatableAddons();
                // Go to EDT
                ApplicationManager.getApplication().invokeLater(() -> showAppComponentsUpdateNotification(updatableAddons));
            };
            // Unlike the release task, this one has no shown flag, so every import can produce
            // another add-on notification unless the project has opted out.
            appComponentsUpdateService.schedule(scheduled, APP_COMPONENTS_UPDATE_NOTIFICATION_DELAY_SEC, TimeUnit.SECONDS);
        }
    }

    @Override
    public void dispose() {
        // shutdownNow cancels delayed tasks that have not started yet and interrupts one that is
        // running.
        if (platformVersionUpdateService != null)
            platformVersionUpdateService.shutdownNow();

        if (appComponentsUpdateService != null)
            appComponentsUpdateService.shutdownNow();
    }

    private void showPlatformVersionNotification() {
        try {
            // Passing true leaves out releases that the project config marks as ignored.
            Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = getReleaseInfo(true);

            if (releaseInfo.size() > 0) {
                NotificationAction updateDetailsAction = new NotificationAction(message("ProjectNavigatorContent.updateDetails")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        notification.expire();
                    }
                };

                // The plural title is used when more than one release type is newer, e.g. when
                // both BUGFIX and MINOR are present.
                String title = releaseInfo.size() > 1 ?
                        message("ProjectNavigatorContent.newReleases") :
                        message("ProjectNavigatorContent.newRelease");

                ApplicationManager.getApplication().invokeLater(() -> {
                    // Rechecked on the event thread because an earlier queued task may already
                    // have shown the notification, or the project may have closed during the wait.
                    if (platformUpdatesShown || project.isDisposed()) {
                        return;
                    }
                    CubaNotificationsManager.showNotification(null,
                            title,
                            NotificationType.INFORMATION,
                            project,
                            null,
                            new NotificationAction[]{updateDetailsAction},
                            true);

                    platformUpdatesShown = true;
                });
            }
        } catch (Exception e) {
            // Any failure, such as requireNonNull on a project without a base projects group, is
            // only logged at debug level and no notification appears.
            log.debug("Failed to show new release notification", e);
        }
    }

    /**
     * Maps each release type to the newest release that compares greater than the matching part of
     * the project version: the full version for bugfix, major.minor for minor, and major for
     * major. For project 7.1.3, a bugfix result of 7.1.5 is kept, while a result equal to 7.1.3
     * compares to zero and is dropped. An empty map means nothing is newer or everything newer is
     * ignored.
     */
    @NotNull
    public Map<BaseProjectsUpdates.ReleaseType, String> getReleaseInfo(boolean skipIgnored) {
        // Throws NullPointerException when the project has no base projects group. The caller in
        // this class catches it.
        String projectVersion = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();
        List<BaseProjectsGroup> groups = baseProjectsRepo.getGroups(studioProject, studioProject.getCubaRepositoryNN(), true);

        Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = new EnumMap<>(BaseProjectsUpdates.ReleaseType.class);

        String latestBugFixRelease = baseProjectsUpdates.getLatestBugFixRelease(groups, projectVersion);
        if (latestBugFixRelease != null &&
                PlatformVersion.compare(latestBugFixRelease, projectVersion) > 0 &&
                (!skipIgnored || !isBugFixIgnored(latestBugFixRelease))) {
            releaseInfo.put(BaseProjectsUpdates.ReleaseType.BUGFIX, latestBugFixRelease);
        }

        String latestMinorRelease = baseProjectsUpdates.getLatestMinorRelease(groups, projectVersion);
        // The minor candidate is compared with the project's major.minor prefix, so a difference
        // only at patch level does not count as a minor update.
        if (latestMinorRelease != null &&
                PlatformVersion.compare(latestMinorRelease, PlatformVersion.getMajorMinorNN(projectVersion)) > 0 &&
                (!skipIgnored || !isMinorIgnored(latestMinorRelease))) {
            releaseInfo.put(BaseProjectsUpdates.ReleaseType.MINOR, latestMinorRelease);
        }

        String latestMajorRelease = baseProjectsUpdates.getLatestMajorRelease(groups);
        if (latestMajorRelease != null &&
                PlatformVersion.compare(latestMajorRelease, PlatformVersion.getMajor(projectVersion)) > 0 &&
                (!skipIgnored || !isMajorIgnored(latestMajorRelease))) {
            releaseInfo.put(BaseProjectsUpdates.ReleaseType.MAJOR, latestMajorRelease);
        }

        return releaseInfo;
    }

    /**
     * Key of the per-project boolean that turns off add-on update notifications.
     */
    private final static String IgnoreUpdatesOption = "cuba.studio.ignore.addon.updates";

    private void showAppComponentsUpdateNotification(Set<AppComponentDescriptor> updatableAddons) {
        // Nothing is shown when no add-on needs an update or the project has opted out.
        if (!updatableAddons.isEmpty() && !isIgnoreAddonUpdates()) {
            List<String> updatableAddonsNames = updatableAddons.stream()
                    .map(AppComponentDescriptor::getName)
                    .collect(Collectors.toList());

            Runnable actionCallback = () -> AddonsService.getInstance(project).showAddonsDialog(AddonsDialogTab.UPDATES);

            // Clicking a link in the notification closes it and opens the add-ons dialog on the
            // updates tab.
            NotificationListener notificationListener = (notification, event) -> {
                notification.expire();
                // Go to EDT
                ApplicationManager.getApplication().invokeLater(actionCallback);
            };

            // Stores the opt-out, so later scheduled checks show nothing for this project.
            NotificationAction ignoreActon = new NotificationAction("Ignore for this project") {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    setIgnoreAddonUpdates();
                    notification.expire();
                }
            };

            String title = message("AppComponents.update.notification.caption");
            // The message gets the count and the comma-joined names, e.g. two add-ons named A and
            // B give 2 and "A, B".
            String description = message("AppComponents.update.notification.description",
                    updatableAddonsNames.size(),
                    String.join(", ", updatableAddonsNames));

            CubaNotificationsManager.showNotification(
                    title,
                    description,
                    NotificationType.INFORMATION,
                    project,
                    notificationListener,
                    new NotificationAction[]{ignoreActon},
                    true);
        }
    }

    private boolean isIgnoreAddonUpdates() {
        PropertiesComponent propComp = PropertiesComponent.getInstance(project);
        // Defaults to false when the key has never been set.
        return propComp.getBoolean(IgnoreUpdatesOption, false);
    }

    final void setIgnoreAddonUpdates() {
        PropertiesComponent propComp = PropertiesComponent.getInstance(project);
        propComp.setValue(IgnoreUpdatesOption, true);
    }

    private boolean isMajorIgnored(String latestMajor) {
        String ignoredMajor = projectConfigState.getIgnoredReleases(BaseProjectsUpdates.ReleaseType.MAJOR);
        return containsRelease(ignoredMajor, latestMajor);
    }

    private boolean isMinorIgnored(String latestMinor) {
        String ignoredMinor = projectConfigState.getIgnoredReleases(BaseProjectsUpdates.ReleaseType.MINOR);
        // A minor release also counts as ignored when its major part is in the ignored major list.
        return isMajorIgnored(PlatformVersion.getMajor(latestMinor)) || containsRelease(ignoredMinor, latestMinor);
    }

    private boolean isBugFixIgnored(String latestBugFix) {
        String ignoredBugFix = projectConfigState.getIgnoredReleases(BaseProjectsUpdates.ReleaseType.BUGFIX);
        // A bugfix release is hidden when its major.minor is ignored, which in turn checks the
        // major list, or when it is listed itself. Ignoring a major line therefore also hides
        // minor and bugfix releases derived from it.
        return isMinorIgnored(PlatformVersion.getMajorMinorNN(latestBugFix)) || containsRelease(ignoredBugFix, latestBugFix);
    }

    private boolean containsRelease(String ignored, String checkedRelease) {
        // An exact match against the entries of the stored ';'-separated list. An empty or null list
        // never matches.
        return !StringUtils.isEmpty(ignored) && Arrays.asList(ignored.split(";")).contains(checkedRelease); // the ';'-separated list allows to ignore multiple versions
    }

    final void ignoreRelease(String version, BaseProjectsUpdates.ReleaseType releaseType) {
        String ignored = projectConfigState.getIgnoredReleases(releaseType);

        // The stored string must be non-null here, whereas containsRelease accepts null.
        StringBuilder sb = new StringBuilder(ignored);

        // A separator is added only between entries, e.g. "7.1.2" plus "7.1.3" becomes
        // "7.1.2;7.1.3", and an empty list just takes the version. Adding the same version twice
        // stores it twice, and containsRelease still matches it.
        if (!ignored.isEmpty() && !ignored.endsWith(";")) {
            sb.append(';');
        }
        sb.append(version);

        projectConfigState.ignoredReleases.put(releaseType, sb.toString());
    }
}
