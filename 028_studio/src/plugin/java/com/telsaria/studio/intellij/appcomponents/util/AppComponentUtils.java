/*
 * Static helpers that link a project's base projects to app component descriptors and add the REST
 * add-on to a project. Installed components are matched to descriptors by group and artifact
 * parsed from a base project's presentation GAV, so each base project built here sets that GAV
 * string. Compatibility checks filter a descriptor's compatibility list by platform version,
 * flatten the version strings and pick the highest with ArtifactVersionComparator. Adding the REST
 * add-on waits for the first project data import event, successful or failed, then runs a modal
 * task that resolves a matching add-on version and registers it as a base project. The class holds
 * no mutable state.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.host.HostDisposer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentCompatibilityInfo;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.CustomAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentUtils {

    /**
     * Formats update dates for display as an abbreviated month name in the default locale, a
     * two-digit day and a four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy");
    static final String CUBA_VERSION_VAR = "$cubaVersion";

    /**
     * Together with CUBA_PROJECT_NAME identifies the platform's own artifact, which is left out of
     * custom component lists; both are compared ignoring case.
     */
    private static final String CUBA_PROJECT_ARTIFACT_GROUP = "com.telsaria.cuba";
    private static final String CUBA_PROJECT_NAME = "cuba";

    static final Logger LOG = Logger.getInstance(AppComponentUtils.class);

    /**
     * Returns the main project's own base projects without the platform artifact, in their
     * original order. A project named "cuba" under another group stays in the list, as does any
     * other name under the platform group.
     */
    public static List<BaseProject> getCustomAppComponents(StudioProject mainProject) {
        List<BaseProject> baseProjects = mainProject.getOwnBaseProjects();
        return baseProjects.stream()
                .filter(baseProject -> !isCubaArtifact(baseProject))
                .collect(Collectors.toList());
    }

    private static boolean isCubaArtifact(BaseProject baseProject) {
        return CUBA_PROJECT_ARTIFACT_GROUP.equalsIgnoreCase(baseProject.getArtifactGroup()) &&
                CUBA_PROJECT_NAME.equalsIgnoreCase(baseProject.getName());
    }

    /**
     * The presentation GAV must be set here because lookups such as findInstalledBaseProject parse
     * it. For groupId "com.example", artifactId "addon" and version "1.2" it becomes
     * "com.example:addon:1.2".
     */
    @NotNull
    public static BaseProject createBaseProject(@NotNull Project mainProject, @NotNull AppComponentDescriptor descriptor,
                                                @NotNull ArtifactVersion version) {
        BaseProject result = new BaseProject(mainProject, descriptor.getArtifactId(),
                descriptor.getGroupId(), version.myValue, false);
        result.setPresentationGav(String.format("%s:%s:%s", descriptor.getGroupId(),
                                        descriptor.getArtifactId(), version.myValue));
        return result;
    }

    /**
     * Check that component's version is outdated
     *
     * @param relatedDescriptor descriptor of the installed app component
     * @param platformVersion   project's platform version
     * @return true if a newer compatible version is available
     */
    public static boolean isOutdatedComponentVersion(@NotNull BaseProject baseProject,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion) {
        // A base project without a version is never reported as outdated; the case is only logged
        // at info level.
        String version = baseProject.getVersion();
        if (version == null) {
            LOG.info(String.format("Could not get installed version of '%s' component",
                    relatedDescriptor.getName()));
            return false;
        }
        ArtifactVersion installedVersion = new ArtifactVersion(version);
        return isOutdatedComponentVersion(installedVersion, relatedDescriptor, platformVersion);
    }

    /**
     * Check that component's version is outdated
     *
     * @param componentVersion  installed project version
     * @param relatedDescriptor descriptor of the installed app component
     * @param platformVersion   project's platform version
     * @return true if a newer compatible version is available
     */
    public static boolean isOutdatedComponentVersion(@NotNull ArtifactVersion componentVersion,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion) {
        // Finding no compatible version for this platform also yields false, so components with an
        // empty or unmatched compatibility list never show as outdated.
        ArtifactVersion latestCompatible = getLatestCompatibleVersion(relatedDescriptor, platformVersion);
        if (latestCompatible == null) {
            LOG.info(String.format("Could not get latest version for component '%s'", relatedDescriptor.getName()));
            return false;
        }
        ArtifactVersionComparator versionComparator = new ArtifactVersionComparator(platformVersion);
        // The comparator is built for the given platform version. The result is true only when the
        // installed version ranks strictly below the latest compatible one, so equal versions give
        // false.
        return versionComparator.compare(componentVersion, latestCompatible) < 0;
    }

    /**
     * Returns null when the descriptor has no update time, so callers must handle an absent date.
     */
    @Nullable
    public synchronized static String getLastUpdatedDate(@NotNull AppComponentDescriptor appComponent) {
        Optional<LocalDateTime> lastUpdateDate = appComponent.getUpdateDateTime();
        return lastUpdateDate.map(v -> v.format(DATE_FORMATTER)).orElse(null);
    }

    @Nullable
    public static BaseProject findInstalledBaseProject(@NotNull StudioProject studioProject,
                                                       @NotNull AppComponentDescriptor descriptor) {
        // Searches only custom components, so the platform artifact is never returned; when
        // several projects match, the first in the project's list wins.
        List<BaseProject> customAppComponents = getCustomAppComponents(studioProject);
        return customAppComponents.stream()
                .filter(baseProject -> isEqualGroupAndName(descriptor, baseProject))
                .findFirst().orElse(null);
    }

    private static boolean isEqualGroupAndName(@NotNull AppComponentDescriptor descriptor, @NotNull BaseProject baseProject) {
        return checkProjectArtifact(baseProject, descriptor.getGroupId(), descriptor.getArtifactId());
    }

    private static boolean checkProjectArtifact(@NotNull BaseProject baseProject,
                                                @NotNull String groupId, @NotNull String artifactId) {
        return ArtifactCoordinates.parse(baseProject.getPresentationGav()).checkName(groupId, artifactId);
    }

    /**
     * Compares the descriptor's coordinates exactly and case-sensitively, while the project-side
     * check goes through the parsed presentation GAV.
     */
    private static boolean checkDescriptorArtifact(@NotNull AppComponentDescriptor descriptor,
                                                   @NotNull String groupId, @NotNull String artifactId) {
        return descriptor.getArtifactId().equals(artifactId) && descriptor.getGroupId().equals(groupId);
    }

    /**
     * Returns the first descriptor whose group and artifact ids equal the given ones, in
     * collection iteration order; null when none match.
     */
    @Nullable
    public static AppComponentDescriptor findDescriptor(
            @NotNull Collection<AppComponentDescriptor> descriptors,
            @NotNull String groupId, @NotNull String artifactId) {
        return descriptors.stream()
                .filter(descriptor -> checkDescriptorArtifact(descriptor, groupId, artifactId))
                .findFirst().orElse(null);
    }

    /**
     * Generic variant that returns the caller's descriptor subtype; matching reads the base
     * project's presentation GAV, and the first related descriptor in iteration order wins.
     */
    @Nullable
    public static <T extends AppComponentDescriptor> T findDescriptor(
            @NotNull Collection<T> descriptors,
            @NotNull BaseProject baseProject) {
        return descriptors.stream()
                .filter(appComponent -> isRelated(baseProject, appComponent))
                .findFirst().orElse(null);
    }

    private static boolean isRelated(@NotNull BaseProject baseProject, @NotNull AppComponentDescriptor descriptor) {
        return checkProjectArtifact(baseProject, descriptor.getGroupId(), descriptor.getArtifactId());
    }

    @Nullable
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull AppComponentDescriptor descriptor,
                                                             @NotNull PlatformVersion platformVersion) {
        List<AppComponentCompatibilityInfo> compatibilityInfoList = descriptor.getCompatibilityList();
        return getLatestCompatibleVersion(compatibilityInfoList, platformVersion);
    }

    /**
     * An empty compatibility list, or one where no entry satisfies the platform, gives null.
     * Version strings from all satisfying entries are wrapped as ArtifactVersion, and the maximum
     * is chosen by the platform-aware comparator.
     */
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull List<AppComponentCompatibilityInfo> compatibilityList,
                                                             @NotNull PlatformVersion platformVersion) {
        return getCompatibleArtifactVersions(compatibilityList, platformVersion)
                .stream()
                .map(ArtifactVersion::new)
                .max(new ArtifactVersionComparator(platformVersion))
                .orElse(null);
    }

    /**
     * Null for an empty collection; otherwise the maximum under the same comparator used by the
     * compatibility checks.
     */
    @Nullable
    public static ArtifactVersion getLatestArtifactVersion(Collection<ArtifactVersion> versions,
                                                            PlatformVersion platformVersion) {
        return versions.stream()
                .max(new ArtifactVersionComparator(platformVersion))
                .orElse(null);
    }

    /**
     * Only coordinates are filled in: the id becomes "group:artifact", the name equals the
     * artifact id, and no compatibility list is set here.
     */
    @NotNull
    public static AppComponentDescriptor createCustomAppComponentDescriptor(@NotNull BaseProject componentProject) {
        AbstractAppComponentDescriptor customAppComponent = new CustomAppComponentDescriptor();

        ArtifactCoordinates artifactCoordinates = ArtifactCoordinates.parse(componentProject.getPresentationGav());
        customAppComponent.setId(artifactCoordinates.myGroupId + ":" + artifactCoordinates.myArtifactId);
        customAppComponent.setName(artifactCoordinates.myArtifactId);
        customAppComponent.setArtifactId(artifactCoordinates.myArtifactId);
        customAppComponent.setGroupId(artifactCoordinates.myGroupId);

        return customAppComponent;
    }

    public static boolean isIncompatible(@NotNull BaseProject baseProject,
                                         @NotNull MarketplaceAppComponentDescriptor relatedDescriptor,
                                         @NotNull PlatformVersion platformVersion) {
        return false;
    }

    /**
     * Wraps the strings from the package-private overload as ArtifactVersion, keeping their order
     * and any duplicates.
     */
    public static List<ArtifactVersion> getCompatibleArtifactVersions(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                                                        @NotNull PlatformVersion platformVersion) {
        List<String> compatibleArtifactVersions = getCompatibleArtifactVersions(descriptor.getCompatibilityList(), platformVersion);
        return compatibleArtifactVersions.stream().map(ArtifactVersion::new).collect(Collectors.toList());
    }

    /**
     * Keeps each entry whose requirement the platform satisfies and concatenates their version
     * lists in entry order. Duplicates across entries are not removed, and an empty input yields
     * an empty list.
     */
    @NotNull
    static List<String> getCompatibleArtifactVersions(@NotNull List<AppComponentCompatibilityInfo> compatibilityList,
                                                      @NotNull PlatformVersion platformVersion) {
        return compatibilityList.stream()
                .filter(compatibilityInfo -> compatibilityInfo.satisfiesRequirement(platformVersion))
                .map(AppComponentCompatibilityInfo::getArtifactVersions)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * True once any satisfying entry lists at least one version; an entry that matches but lists
     * no versions does not count.
     */
    public static boolean hasCompatibleVersion(@NotNull AppComponentDescriptor descriptor, @NotNull PlatformVersion platformVersion) {
        List<AppComponentCompatibilityInfo> compatibilityList = descriptor.getCompatibilityList();
        return getCompatibleArtifactVersions(compatibilityList, platformVersion).size() > 0;
    }

    /**
     * Null when no descriptor has this id. A descriptor with a null id never matches, because
     * equals is called on the given id.
     */
    @Nullable
    public static AppComponentDescriptor findById(@NotNull Collection<? extends AppComponentDescriptor> descriptors,
                                                  @NotNull String id) {
        return descriptors.stream().filter(desc -> id.equals(desc.getId()))
                .findFirst().orElse(null);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two descriptors share an id, so callers
     * need unique ids.
     */
    public static <T extends AppComponentDescriptor> Map<String, T> toIdMap(Collection<T> descriptors) {
        return descriptors.stream().collect(Collectors.toMap(AppComponentDescriptor::getId, a -> a));
    }

    /**
     * Matches against the descriptor's tag list ignoring case.
     */
    public static boolean hasTag(@NotNull String tag, @NotNull MarketplaceAppComponentDescriptor descriptor) {
        return descriptor.getTags().stream().anyMatch(tag::equalsIgnoreCase);
    }

    /**
     * Every given tag must be present; an empty tag collection yields true.
     */
    public static boolean hasTags(@NotNull Collection<String> tags, @NotNull MarketplaceAppComponentDescriptor descriptor) {
        return tags.stream().allMatch(tag -> hasTag(tag, descriptor));
    }

    /**
     * Custom and other non-marketplace descriptors always count as non-commercial.
     */
    public static <T extends AppComponentDescriptor> boolean isCommercial(@NotNull T descriptor) {
        return descriptor instanceof MarketplaceAppComponentDescriptor
                && ((MarketplaceAppComponentDescriptor) descriptor).isCommercial();
    }

    public static boolean isMarketplace(@NotNull AppComponentDescriptor descriptor) {
        return descriptor instanceof MarketplaceAppComponentDescriptor;
    }

    /**
     * Registers a one-shot action on the project's message bus: the first import event, successful
     * or failed, triggers the add. Nothing here disconnects the connection before an event
     * arrives.
     */
    public static void addRestApiAddon(Project project, Object owner, @Nullable String platformVersion) {
        MessageBusConnection connection = project.getMessageBus().connect();
        // Both subscriptions share one runnable that holds the connection, so the private overload
        // can tell whether an earlier event has already used it.
        Runnable addAction = () -> addRestApiAddon(project, connection, owner, platformVersion);
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, addAction::run);
        connection.subscribe(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC, addAction::run);
    }

    private static void addRestApiAddon(Project project, MessageBusConnection connection, Object owner,
                                        @Nullable String platformVersion) {
        // HostDisposer for Disposer.isDisposed, which kotlin-compiler's Disposer lacks
        if (HostDisposer.isDisposed(connection)) {
            // A second event delivered after the first one has disposed the connection ends here
            // without adding anything.
            return;
        }
        // Disconnect before any work starts, so a later import event cannot add the add-on a
        // second time (Disposer.dispose for MessageBusConnection.disconnect, which kotlin-compiler's
        // MessageBusConnection lacks).
        Disposer.dispose(connection);

        // The task is modal and cancellable; the actual work runs on a pooled thread while run
        // waits for it.
        String title = "Adding Rest Add-on";
        Task.Modal task = new Task.Modal(project, title, true) {

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                Application application = ApplicationManager.getApplication();
                // AppExecutorUtil's pool for Application.executeOnPooledThread, which kotlin-compiler's Application lacks
                Future<Object> future = AppExecutorUtil.getAppExecutorService().submit(() -> {
                    // The change event is created before the add-on is registered and posted only
                    // after it.
                    StudioProject studioProject = StudioProject.getInstance(project);
                    ProjectChangeEvent event = new ProjectChangeEvent(studioProject, owner);
                    // Resolving the version can query the Maven repository, so it happens inside
                    // the pooled task.
                    String version = getRestApiVersion(studioProject, platformVersion);
                    // These coordinates are repeated in getRestApiVersion's repository query; they
                    // must stay in sync for the resolved version to belong to this artifact.
                    BaseProject restApiBaseProject = new BaseProject(project, "restapi-global",
                                                    "com.telsaria.addon.restapi", version, false);
                    restApiBaseProject.setPresentationGav(String.format("%s:%s:%s", "com.telsaria.addon.restapi",
                                                          "restapi-global", version));
                    studioProject.addOwnBaseProject(restApiBaseProject);
                    event.postIfChanged(project);
                    CubaNotificationsManager.showSuccessfulOperationNotification(
                            MainResourceBundle.message("SuccessfulMsg.restApiAdded"),
                            project);
                    return null;
                });
                try {
                    // Waits at most five seconds. A timeout, failure or interruption is only
                    // logged, and the submitted work is not cancelled, so it may still add the
                    // add-on and show the notification afterwards.
                    future.get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LOG.warn("Exception during add REST API addon", e);
                }
            }
        };
        ProgressManager.getInstance().run(task);
    }

    /**
     * Chooses the add-on version to use. A blank platform version is read from the project, then
     * the newest published add-on version with the same major-minor value is chosen. "7.1.0" is
     * returned when the major-minor value cannot be determined or no published version matches.
     */
    static String getRestApiVersion(StudioProject project, @Nullable String platformVersion) {
        if (StringUtils.isBlank(platformVersion)) {
            platformVersion = com.telsaria.studio.backend.util.PlatformVersion.getVersion(project.getProject());
        }
        String majorMinor = com.telsaria.studio.backend.util.PlatformVersion.getMajorMinor(platformVersion);
        if (majorMinor == null) {
            return "7.1.0";
        } else {
            MavenRepository repository = BaseProjectsRepoImpl.createMavenRepository();
            Repository cubaRepository = project.getCubaRepositoryNN();
            Set<String> versions = new HashSet<>();
            // Blocks the calling thread until the transaction has run. A repository IOException
            // leaves the set empty, which leads to the "7.1.0" fallback.
            // kotlin-compiler's TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way.
            ApplicationManager.getApplication().invokeAndWait(
                    () -> {
                        try {
                            versions.addAll(repository.getArtifactVersions(new com.telsaria.studio.common.model.Repository(
                                    cubaRepository.getUrl(), cubaRepository.getUser(), cubaRepository.getPassword()),
                                    "com.telsaria.addon.restapi", "restapi-global", true, true));
                        } catch (IOException e) {
                            // skip
                        }
                    }, ModalityState.defaultModalityState()
            );
            // Blank entries are dropped, and the rest must share the platform's major-minor value.
            // StringUtil.compareVersionNumbers compares each segment as a number, so "7.2.10"
            // beats "7.2.9", where plain string order would pick "7.2.9".
            return StreamEx.of(versions)
                    .filter(v -> {
                        if (StringUtils.isBlank(v)) {
                            return false;
                        }
                        return majorMinor.equals(com.telsaria.studio.backend.util.PlatformVersion.getMajorMinor(v));
                    }).max(StringUtil::compareVersionNumbers).orElse("7.1.0");
        }
    }

    /**
     * True only for a non-null version ending in ".trial", compared case-sensitively: "1.0.trial"
     * gives true, while "1.0.TRIAL" or a missing version gives false.
     */
    public static boolean isTrial(BaseProject baseProject) {
        return Optional.ofNullable(baseProject.getVersion())
                .map(v -> v.endsWith(".trial"))
                .orElse(false);
    }
}
