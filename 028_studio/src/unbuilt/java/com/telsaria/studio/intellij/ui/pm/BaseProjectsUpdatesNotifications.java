/*
 * Posts IDE balloon notifications after a project's data import: newer platform releases of the
 * project's base group, app component updates and incompatibilities fetched over HTTP, and a
 * warning when the platform version is overridden. Each import event reaches projectImported,
 * which starts the release and app-component checks on two pooled threads until a check finds
 * nothing, then posts balloons back on the event dispatch thread through invokeLater. Release
 * details open NewReleaseDialog, whose per-row IgnoreReleaseAction asks for confirmation and
 * appends the release to a ';'-separated ignore list in the project state. getReleaseInfo consults
 * those lists, so ignored releases drop out of later checks.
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
import com.telsaria.studio.intellij.appcomponents.AppComponentsManager;
import com.telsaria.studio.intellij.appcomponents.HTTPDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsUiManager;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType.BUGFIX;
import static com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType.MAJOR;
import static com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType.MINOR;
import static com.intellij.notification.NotificationType.INFORMATION;
import static com.intellij.notification.NotificationType.WARNING;

public class BaseProjectsUpdatesNotifications implements ProjectDataImportedListener {
    private Logger log = Logger.getInstance(getClass());
    /**
     * Volatile because the pooled-thread release check clears it while projectImported reads and
     * sets it on the thread that delivers import events.
     */
    private volatile boolean platformUpdatesShown;
    /**
     * Set only once the overridden-version balloon has been posted, so later imports skip that
     * warning.
     */
    private boolean versionOverriddenNotificationShown;
    Project project;
    StudioProject studioProject;
    private BaseProjectsUpdates baseProjectsUpdates;
    private BaseProjectsRepo baseProjectsRepo;
    /**
     * Read once in the constructor; the ignore lists are both checked and updated through this
     * same state object.
     */
    private ProjectState projectConfigState;

    public BaseProjectsUpdatesNotifications(Project project, StudioProject studioProject,
                                            BaseProjectsUpdates baseProjectsUpdates, BaseProjectsRepo baseProjectsRepo) {
        this.project = project;
        this.studioProject = studioProject;
        this.baseProjectsUpdates = baseProjectsUpdates;
        this.baseProjectsRepo = baseProjectsRepo;
        projectConfigState = PluginProjectConfig.getInstance(project).getState();
        // Registers this instance for import events; from here on each import of this project
        // calls projectImported.
        ProjectDataImportedListener.subscribe(project, this);
    }

    /**
     * Looks up the instance registered as a project component; IgnoreReleaseAction uses it to
     * reach the ignore lists of the dialog's project.
     */
    public static BaseProjectsUpdatesNotifications getInstance(Project project) {
        return project.getComponent(BaseProjectsUpdatesNotifications.class);
    }

    @Override
    public void projectImported() {
        // The flag is set when the check starts and cleared again if no balloon is posted. So an
        // import that finds no new releases leaves it false, and the next import checks again.
        if (!platformUpdatesShown) {
            platformUpdatesShown = true;
            showNotification();
        }
        // Runs on every import, independent of the release flag; it is guarded by its own flag.
        showVersionOverriddenNotification();
    }

    private void showNotification() {
        // The two checks run in parallel on pooled threads, so repository and network latency do
        // not block the caller; since both start here, a release check that finds nothing also
        // lets the app-component check run again on the next import.
        ApplicationManager.getApplication().executeOnPooledThread(this::showPlatformVersionNotification);
        ApplicationManager.getApplication().executeOnPooledThread(this::showAppComponentsNotification);
    }

    private void showPlatformVersionNotification() {
        try {
            Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = getReleaseInfo();
            // At most three entries, one per release type; an empty map means nothing newer or
            // everything ignored.
            if (releaseInfo.size() > 0) {
                NotificationAction action = new NotificationAction(PmResourceBundle.message("ProjectNavigatorContent.updateDetails")) {
                    // Holds the same map instance NewReleaseDialog edits, so releases ignored in
                    // the dialog stay gone when the details link is clicked again.
                    final Map<BaseProjectsUpdates.ReleaseType, String> newReleaseInfo = releaseInfo;

                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        // Once every release in the map has been ignored the map is empty and the
                        // details link does nothing.
                        if (newReleaseInfo.size() > 0) {
                            NewReleaseDialog dialog = new NewReleaseDialog(project, newReleaseInfo);
                            dialog.show();
                        }
                    }
                };
                // The title is plural when two or more release types have a newer version.
                String title = releaseInfo.size() > 1 ? PmResourceBundle.message("ProjectNavigatorContent.newReleases") : PmResourceBundle.message("ProjectNavigatorContent.newRelease");
                // The flag is already set by projectImported, so posting leaves it as it is.
                ApplicationManager.getApplication().invokeLater(() -> {
                    CubaNotificationsManager.showNotification(null, title, INFORMATION, project, null, new NotificationAction[]{action}, true);
                });
            } else {
                platformUpdatesShown = false;
            }
        } catch (Exception e) {
            // Any failure, including a missing base projects group in getReleaseInfo, resets the
            // flag so the next import retries.
            platformUpdatesShown = false;
            log.warn("Failed to show new release notification", e);
        }
    }

    /**
     * Builds a release-type map of newer, not-ignored versions from the repository's groups. Each
     * type is compared at its own granularity: the bugfix candidate against the full current
     * version, the minor candidate against the current major.minor, and the major candidate
     * against the current major alone. The project must have a base projects group, otherwise
     * requireNonNull throws.
     */
    @NotNull
    public Map<BaseProjectsUpdates.ReleaseType, String> getReleaseInfo() {
        String currentVersion = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();
        List<BaseProjectsGroup> groups = baseProjectsRepo.getGroups(studioProject, studioProject.getCubaRepositoryNN());
        Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = new HashMap<>();

        String latestBugfixRelease = baseProjectsUpdates.getLatestBugFixRelease(groups, currentVersion);
        // A candidate is skipped when it is null, not strictly newer than the current version, or
        // ignored at its own or a broader level.
        if (latestBugfixRelease != null && PlatformVersion.compare(latestBugfixRelease, currentVersion) > 0 && !isBugFixIgnored(latestBugfixRelease)) {
            releaseInfo.put(BUGFIX, latestBugfixRelease);
        }

        String latestMinorRelease = baseProjectsUpdates.getLatestMinorRelease(groups, currentVersion);
        if (latestMinorRelease != null && PlatformVersion.compare(latestMinorRelease, PlatformVersion.getMajorMinorNN(currentVersion)) > 0 && !isMinorIgnored(latestMinorRelease)) {
            releaseInfo.put(MINOR, latestMinorRelease);
        }

        String latestMajorRelease = baseProjectsUpdates.getLatestMajorRelease(groups);
        if (latestMajorRelease != null && PlatformVersion.compare(latestMajorRelease, PlatformVersion.getMajor(currentVersion)) > 0 && !isMajorIgnored(latestMajorRelease)) {
            releaseInfo.put(MAJOR, latestMajorRelease);
        }

        return releaseInfo;
    }

    private void showAppComponentsNotification() {
        try {
            // A fresh provider and manager are built for each check; the component lists are
            // requested here, so a request failure lands in the outer catch and neither balloon is
            // shown.
            MarketplaceDescriptorsProvider descriptorsProvider = new HTTPDescriptorsProvider();
            AppComponentsManager appComponentsManager = new AppComponentsManager(project, descriptorsProvider.requestAppComponents(), descriptorsProvider.requestView());
            // Separate try blocks keep a failure in the update balloon from suppressing the
            // incompatibility balloon, and the reverse.
            try {
                showAppComponentsUpdateNotification(appComponentsManager,
                        appComponentsManager.getUpdatableComponents().stream()
                                .map(AppComponentDescriptor::getName)
                                .collect(Collectors.toList()));
            } catch (Exception e) {
                log.warn("Failed to show app components updates", e);
            }

            try {
                showAppComponentsErrorsNotification(appComponentsManager,
                        appComponentsManager.getErrorAppComponents().stream()
                                .map(AppComponentDescriptor::getName)
                                .collect(Collectors.toList()));
            } catch (Exception e) {
                log.warn("Failed to show app components errors", e);
            }
        } catch (Exception e) {
            log.warn("Failed to show app components notifications", e);
        }
    }

    private void showAppComponentsUpdateNotification(@NotNull AppComponentsManager appComponentsManager, @Nullable List<String> updatableComponents) {
        // Nothing is posted for a null or empty list.
        if (CollectionUtils.isNotEmpty(updatableComponents)) {
            Runnable action = () -> {
                AppComponentsUiManager.AppComponentsDialog componentsDialog =
                        new AppComponentsUiManager(appComponentsManager).createMainDialog(2);
                componentsDialog.show();
            };
            // Clicking the balloon's link expires it first, then opens the dialog later on the
            // event dispatch thread.
            NotificationListener notificationListener = (notification, event) -> {
                notification.expire();
                ApplicationManager.getApplication().invokeLater(action);
            };
            // The message gets the count and a comma-joined name list, e.g. two components A and B
            // give 2 and "A, B".
            ApplicationManager.getApplication().invokeLater(
                    () -> CubaNotificationsManager.showNotification(
                            PmResourceBundle.message("AppComponents.update.notification.caption"),
                            PmResourceBundle.message("AppComponents.update.notification.description", updatableComponents.size(), String.join(", ", updatableComponents)),
                            INFORMATION, project, notificationListener, true));
        }
    }

    private void showAppComponentsErrorsNotification(@NotNull AppComponentsManager appComponentsManager, @Nullable List<String> errorComponents) {
        if (CollectionUtils.isNotEmpty(errorComponents)) {
            Runnable action = () -> {
                AppComponentsUiManager.AppComponentsDialog componentsDialog =
                        new AppComponentsUiManager(appComponentsManager).createMainDialog(1);
                // The search query is applied before the dialog is shown, so it opens filtered to
                // the incompatible components.
                componentsDialog.executeSearchQuery("#incompatible");
                componentsDialog.show();
            };
            NotificationListener notificationListener = (notification, event) -> {
                notification.expire();
                ApplicationManager.getApplication().invokeLater(action);
            };
            ApplicationManager.getApplication().invokeLater(
                    () -> CubaNotificationsManager.showNotification(
                            PmResourceBundle.message("AppComponents.issues.notification.caption"),
                            PmResourceBundle.message("AppComponents.issues.notification.description", errorComponents.size(), String.join(", ", errorComponents)),
                            WARNING, project, notificationListener, true));
        }
    }

    private void showVersionOverriddenNotification() {
        // The overridden version is checked on every import until the warning has been posted
        // once.
        if (!versionOverriddenNotificationShown && PlatformVersion.checkVersionOverridden(studioProject.getPlatformVersion(), studioProject)) {
            NotificationAction action = new NotificationAction(PmResourceBundle.message("VersionOverriddenWarning.details")) {
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    // The dialog shows the overridden platform version next to the base group's
                    // version; its cancel button is relabeled with the IDE's OK text.
                    StudioDialogManager.buildMultipleActionsDialog(project)
                            .setTitle(PmResourceBundle.message("VersionOverriddenWarning.title"))
                            .setText(PmResourceBundle.message("VersionOverriddenWarning.message",
                                    studioProject.getPlatformVersion(),
                                    Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion()))
                            .setCustomCancelButtonText(CommonBundle.getOkButtonText())
                            .build().show();
                }
            };
            ApplicationManager.getApplication().invokeLater(() -> {
                CubaNotificationsManager.showNotification(null, PmResourceBundle.message("VersionOverriddenWarning.notificationMessage", studioProject.getPlatformVersion()), WARNING, project, null, new NotificationAction[]{action}, true);
                // The flag is set on the event dispatch thread after posting, not when the check
                // passes.
                versionOverriddenNotificationShown = true;
            });
        }
    }

    /**
     * Major releases are matched against the MAJOR list alone.
     */
    private boolean isMajorIgnored(String majorRelease) {
        return containsRelease(projectConfigState.getIgnoredReleases(MAJOR), majorRelease);
    }

    private boolean isMinorIgnored(String minorRelease) {
        String ignoredMinorReleases = projectConfigState.getIgnoredReleases(MINOR);
        // A minor release counts as ignored when its major is ignored or it is listed itself;
        // isBugFixIgnored extends the same chain one level down, so ignoring a major hides its
        // minors and bugfixes too.
        return isMajorIgnored(PlatformVersion.getMajor(minorRelease)) || containsRelease(ignoredMinorReleases, minorRelease);
    }

    private boolean isBugFixIgnored(String bugfixRelease) {
        String ignoredBugfixRelease = projectConfigState.getIgnoredReleases(BUGFIX);
        return isMinorIgnored(PlatformVersion.getMajorMinorNN(bugfixRelease)) || containsRelease(ignoredBugfixRelease, bugfixRelease);
    }

    private boolean containsRelease(String releases, String release) {
        // Matches whole entries only: with releases "7.1;7.2", "7.2" matches but "7" does not.
        // Null or empty lists match nothing.
        return !StringUtils.isEmpty(releases) && Arrays.asList(releases.split(";")).contains(release);
    }

    // Ignored releases are stored per release type as a ';'-separated list
    final void ignoreRelease(String releaseNumber, BaseProjectsUpdates.ReleaseType releaseType) {
        String releases = projectConfigState.getIgnoredReleases(releaseType);
        StringBuilder sb = new StringBuilder(releases);
        // A separator is added only when the list is non-empty and lacks a trailing one: "7.1"
        // plus "7.2" gives "7.1;7.2", and "" plus "7.2" gives "7.2". Ignoring the same release
        // twice appends it again; containsRelease still matches it.
        if (!releases.isEmpty() && !releases.endsWith(";"))
            sb.append(';');
        sb.append(releaseNumber);
        // Writes straight into the state's ignoredReleases map under the same release type.
        projectConfigState.ignoredReleases.put(releaseType, sb.toString());
    }

    /**
     * Link action for one release row: asks for confirmation, records the release as ignored on
     * the project's notifications instance, then runs the callback the dialog set.
     */
    static class IgnoreReleaseAction extends AnAction {
        private Project project;
        private String releaseNumber;
        private ReleaseType releaseType;
        /**
         * Supplied by NewReleaseDialog through setCallback after construction; it must be set
         * before the action fires.
         */
        private Runnable callback;

        IgnoreReleaseAction(Project project, String releaseNumber, ReleaseType releaseType) {
            this.project = project;
            this.releaseNumber = releaseNumber;
            this.releaseType = releaseType;
        }

        public void setCallback(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            String message;
            switch (releaseType) {
                case BUGFIX:
                    message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreBugfixRelease", releaseNumber);
                    break;
                case MINOR:
                    message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreMinorRelease", releaseNumber);
                    break;
                case MAJOR:
                    message = PmResourceBundle.message("ProjectNavigatorContent.confirmIgnoreMajorRelease", releaseNumber);
                    break;
                default:
                    // An empty prompt is used for any other release type.
                    message = "";
            }
            // showAndGet waits for the user's answer; nothing is stored when the confirmation is
            // declined.
            if (StudioDialogManager.buildConfirmDialog(project).setText(message).build().showAndGet()) {
                BaseProjectsUpdatesNotifications.getInstance(project).ignoreRelease(releaseNumber, releaseType);
                callback.run();
            }
        }
    }

    /**
     * Lists newer releases one row per type, each row a copyable description with a release-notes
     * link plus an ignore link; rows edit the shared map as releases are ignored.
     */
    public static class NewReleaseDialog extends CubaDialogWrapper {
        private Map<ReleaseType, String> newReleaseInfo;

        public NewReleaseDialog(Project project, Map<ReleaseType, String> newReleaseInfo) {
            super(project);
            this.newReleaseInfo = newReleaseInfo;
            // init() builds the panel from newReleaseInfo, so the map must be assigned before it.
            init();
            String title = PmResourceBundle.message("ProjectNavigatorContent.updateDetailsCaption");
            // The caption is pluralised with a plain "s" when more than one release type is
            // listed.
            if (newReleaseInfo.size() > 1)
                title = title + "s";
            setTitle(title);
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            // Two columns per row, description label and ignore link; wrapAfter(2) starts a new
            // row after every pair, and separators span both columns.
            JPanel panel = new JPanel(new StudioMigLayout(new LC().insets("0px").wrapAfter(2)));

            // Iterating the enum rather than the HashMap gives a fixed row order, the declaration
            // order of ReleaseType.
            for (ReleaseType releaseType : ReleaseType.values()) {
                if (newReleaseInfo.get(releaseType) != null)
                    addNewReleaseInformation(panel, newReleaseInfo.get(releaseType), releaseType);
            }
            if (newReleaseInfo.size() > 0) {
                panel.add(new JSeparator(), new CC().span(2).growX());
                panel.add(new JBLabel(PmResourceBundle.message("ProjectNavigatorContent.updateDetailsText")), new CC().span(2).gapTop("10px").height("::20px"));
            }
            return panel;
        }

        private void addNewReleaseInformation(JPanel panel, String newRelease, ReleaseType releaseType) {
            // A separator goes only between rows, never before the first.
            if (panel.getComponentCount() > 0)
                panel.add(new JSeparator(), new CC().span(2).growX());
            String description;
            switch (releaseType) {
                case BUGFIX:
                    // The version needs at least major and minor parts; "7.2.5" splits into 7, 2
                    // and 5 and links the notes for "7.2".
                    String[] versions = newRelease.split("\\.");
                    String minorRelease = versions[0] + "." + versions[1];
                    String urlBugfix = String.format("http://files.vendor.example/framework/release-notes/%s/#platform", minorRelease);
                    description = PmResourceBundle.message("ProjectNavigatorContent.newBugFix", newRelease, urlBugfix);
                    break;
                case MINOR:
                    String urlMinor = String.format("http://files.vendor.example/framework/release-notes/%s/#platform", newRelease);
                    description = PmResourceBundle.message("ProjectNavigatorContent.newMinor", newRelease, urlMinor);
                    break;
                case MAJOR:
                    // A major release such as "7" links the notes for "7.0".
                    String urlMajor = String.format("http://files.vendor.example/framework/release-notes/%s/#platform", newRelease + ".0");
                    description = PmResourceBundle.message("ProjectNavigatorContent.newMajor", newRelease, urlMajor);
                    break;
                default:
                    description = "";
            }
            JBLabel label = new JBLabel(description);
            label.setCopyable(true);
            panel.add(label);
            IgnoreReleaseAction action = new IgnoreReleaseAction(project, newRelease, releaseType);
            ActionLink link = new ActionLink(PmResourceBundle.message("ProjectNavigatorContent.ignoreUpdate"), action);
            // Ignoring a row removes its type from the map; the dialog closes with OK once nothing
            // is left, otherwise only that row's link is disabled.
            action.setCallback(() -> {
                newReleaseInfo.remove(releaseType);
                if (newReleaseInfo.isEmpty())
                    close(OK_EXIT_CODE);
                else
                    link.setEnabled(false);
            });
            panel.add(link, new CC().alignX("right"));
        }

        @NotNull
        protected Action[] createActions() {
            // Only an OK button is offered; there is no cancel action.
            return new Action[]{getOKAction()};
        }
    }
}
