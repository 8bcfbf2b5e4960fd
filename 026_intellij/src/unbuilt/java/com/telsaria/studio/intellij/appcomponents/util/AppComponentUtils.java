/*
 * Helpers for the add-on (app component) screens that link a project's own base projects to
 * component descriptors, decide compatibility and whether an update exists, and add the REST
 * add-on to a project. Base projects are matched to descriptors by group and artifact parsed from
 * their presentation GAV. Version questions filter each descriptor's compatibility list against
 * the current platform version and rank the survivors with ArtifactVersionComparator. Adding the
 * REST add-on waits for the next project data import (or import failure) event and then edits the
 * project in a cancellable background task.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentCompatibilityInfo;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.CustomAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.service.AddonUpdatesChecker;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBusConnection;

import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentUtils {
    private static final Logger LOG = Logger.getInstance(AppComponentUtils.class);
    /**
     * Fixed to Locale.US so month abbreviations come out in English whatever the JVM default
     * locale is.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
    static final String CUBA_VERSION_VAR = "$cubaVersion";

    /**
     * Together with the name below, this identifies the platform artifact that
     * getCustomAppComponents leaves out; both checks ignore case.
     */
    private static final String CUBA_PROJECT_ARTIFACT_GROUP = "com.telsaria.cuba";
    private static final String CUBA_PROJECT_NAME = "cuba";

    /**
     * Returns the project's own base projects minus the platform artifact, in their original
     * order; every lookup of an installed component goes through this filtered list.
     */
    public static List<BaseProject> getCustomAppComponents(StudioProject studioProject) {
        return studioProject.getOwnBaseProjects().stream()
                .filter(baseProject -> !isCubaArtifact(baseProject))
                .collect(Collectors.toList());
    }

    /**
     * Compares getArtifactGroup and getName rather than the presentation GAV, and both must match
     * for the project to be excluded.
     */
    private static boolean isCubaArtifact(BaseProject project) {
        return CUBA_PROJECT_ARTIFACT_GROUP.equalsIgnoreCase(project.getArtifactGroup()) &&
                CUBA_PROJECT_NAME.equalsIgnoreCase(project.getName());
    }

    /**
     * Builds an unsaved base project for a chosen descriptor and version, using the artifact id as
     * name, and sets a presentation GAV such as "org.demo:reports:1.2.0" so that later lookups by
     * GAV can find it.
     */
    @NotNull
    public static BaseProject createBaseProject(@NotNull Project project,
                                                @NotNull AppComponentDescriptor descriptor,
                                                @NotNull ArtifactVersion version) {
        BaseProject baseProject = new BaseProject(project,
                descriptor.getArtifactId(), descriptor.getGroupId(), version.myValue, false);
        baseProject.setPresentationGav(String.format("%s:%s:%s",
                descriptor.getGroupId(), descriptor.getArtifactId(), version.myValue));

        return baseProject;
    }

    /**
     * Platform projects are judged by exact string equality with the clean platform version, so
     * any difference counts as outdated. Other projects with no version are logged and reported as
     * not outdated. The rest go through the version-based overload, which lets trial builds pass.
     */
    public static boolean isOutdatedComponentVersion(@NotNull BaseProject baseProject,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion) {
        String componentVersion = baseProject.getVersion();

        if (baseProject.isPlatformProject()) {
            return !StringUtils.equals(componentVersion, platformVersion.getCleanVersion());
        }

        if (componentVersion == null) {
            LOG.info(String.format("Could not get installed version of '%s' component",
                    relatedDescriptor.getName()));
            return false;
        }

        ArtifactVersion installedVersion = new ArtifactVersion(componentVersion);

        return isOutdatedComponentVersion(installedVersion, relatedDescriptor, platformVersion);
    }

    public static boolean isOutdatedComponentVersion(@NotNull ArtifactVersion componentVersion,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion) {
        return isOutdatedComponentVersion(componentVersion, relatedDescriptor, platformVersion, true);
    }

    /**
     * Returns false in three cases: a trial build when allowTrialComponents is true, or no
     * compatible version known for this platform. Otherwise it is outdated only when the
     * platform-aware comparator ranks the installed version strictly below the latest compatible
     * one, so an equal or newer install is not outdated.
     */
    public static boolean isOutdatedComponentVersion(@NotNull ArtifactVersion componentVersion,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion,
                                                     boolean allowTrialComponents) {

        if (allowTrialComponents && componentVersion.isTrial()) {
            return false;
        }

        ArtifactVersion latestVersion = getLatestCompatibleVersion(relatedDescriptor,
                platformVersion);

        if (latestVersion == null) {
            LOG.info(String.format("Could not get latest version for component '%s'",
                    relatedDescriptor.getName()));
            return false;
        }

        return new ArtifactVersionComparator(platformVersion)
                .compare(componentVersion, latestVersion) < 0;
    }

    /**
     * Formats the descriptor's update time with DATE_FORMATTER, or returns null when the
     * descriptor has none.
     */
    @Nullable
    public static synchronized String getLastUpdatedDate(@NotNull AppComponentDescriptor appComponent) {
        Optional<String> optDateTime = appComponent
                .getUpdateDateTime()
                .map(dateTime -> dateTime.format(DATE_FORMATTER));

        return optDateTime.orElse(null);
    }

    /**
     * Searches only non-platform base projects and returns the first whose parsed GAV names the
     * descriptor's group and artifact, or null.
     */
    @Nullable
    public static BaseProject findInstalledBaseProject(@NotNull StudioProject studioProject,
                                                       @NotNull AppComponentDescriptor appComponent) {
        return getCustomAppComponents(studioProject).stream()
                .filter(baseProject -> isEqualGroupAndName(appComponent, baseProject))
                .findFirst()
                .orElse(null);
    }

    private static boolean isEqualGroupAndName(@NotNull AppComponentDescriptor descriptor, @NotNull BaseProject baseProject) {
        return checkProjectArtifact(baseProject, descriptor.getGroupId(), descriptor.getArtifactId());
    }

    /**
     * Matching relies on the presentation GAV, so a base project without one set by
     * createBaseProject or the build data cannot be matched by its other fields.
     */
    private static boolean checkProjectArtifact(@NotNull BaseProject project,
                                                @NotNull String groupId,
                                                @NotNull String artifactId) {
        return ArtifactCoordinates.parse(project.getPresentationGav()).checkName(groupId, artifactId);
    }

    /**
     * Case-sensitive match on the descriptor's own ids, unlike isCubaArtifact.
     */
    private static boolean checkDescriptorArtifact(@NotNull AppComponentDescriptor descriptor,
                                                   @NotNull String groupId,
                                                   @NotNull String artifactId) {
        return descriptor.getArtifactId().equals(artifactId)
                && descriptor.getGroupId().equals(groupId);
    }

    /**
     * First descriptor whose group and artifact ids equal the given ones exactly, in the
     * collection's iteration order; null when none matches.
     */
    @Nullable
    public static AppComponentDescriptor findDescriptor(
            @NotNull Collection<AppComponentDescriptor> descriptors,
            @NotNull String groupId,
            @NotNull String artifactId) {
        return descriptors.stream()
                .filter(descriptor -> checkDescriptorArtifact(descriptor, groupId, artifactId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reverse of findInstalledBaseProject: the first descriptor whose ids match the base project's
     * parsed GAV, keeping the caller's element type.
     */
    @Nullable
    public static <T extends AppComponentDescriptor> T findDescriptor(@NotNull Collection<T> descriptors,
                                                                      @NotNull BaseProject baseProject) {
        return descriptors.stream()
                .filter(descriptor -> isRelated(baseProject, descriptor))
                .findFirst()
                .orElse(null);
    }

    private static boolean isRelated(@NotNull BaseProject project, @NotNull AppComponentDescriptor descriptor) {
        return checkProjectArtifact(project, descriptor.getGroupId(), descriptor.getArtifactId());
    }

    @Nullable
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull AppComponentDescriptor descriptor,
                                                             @NotNull PlatformVersion platformVersion) {
        return getLatestCompatibleVersion(descriptor.getCompatibilityList(), platformVersion);
    }

    /**
     * Collects every artifact version listed by compatibility entries that the platform satisfies
     * and returns the highest of them, or null when none qualify.
     */
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull List<AppComponentCompatibilityInfo> compatibility,
                                                             @NotNull PlatformVersion platformVersion) {
        List<ArtifactVersion> compatibleVersions = getCompatibleArtifactVersions(compatibility, platformVersion)
                .stream().map(ArtifactVersion::new).collect(Collectors.toList());

        return getLatestArtifactVersion(compatibleVersions, platformVersion);
    }

    /**
     * The comparator needs the platform version to rank candidates; an empty collection yields
     * null.
     */
    @Nullable
    public static ArtifactVersion getLatestArtifactVersion(Collection<ArtifactVersion> versions,
                                                            PlatformVersion platformVersion) {
        return versions.stream()
                .max(new ArtifactVersionComparator(platformVersion))
                .orElse(null);
    }

    /**
     * Used for installed components that have no marketplace descriptor: id becomes
     * "group:artifact" and the display name is just the artifact id, both taken from the parsed
     * GAV.
     */
    @NotNull
    public static AppComponentDescriptor createCustomAppComponentDescriptor(@NotNull BaseProject baseProject) {
        AbstractAppComponentDescriptor componentDescriptor = new CustomAppComponentDescriptor();
        ArtifactCoordinates coordinates = ArtifactCoordinates.parse(baseProject.getPresentationGav());
        componentDescriptor.setId(coordinates.myGroupId + ":" + coordinates.myArtifactId);
        componentDescriptor.setName(coordinates.myArtifactId);
        componentDescriptor.setArtifactId(coordinates.myArtifactId);
        componentDescriptor.setGroupId(coordinates.myGroupId);
        return componentDescriptor;
    }

    public static boolean isIncompatible(@NotNull BaseProject baseProject,
                                         @NotNull MarketplaceAppComponentDescriptor relatedDescriptor,
                                         @NotNull PlatformVersion platformVersion) {
        return false;
    }

    /**
     * Public form of the lookup below, wrapping each version string in ArtifactVersion; the result
     * may be empty but is never null.
     */
    public static List<ArtifactVersion> getCompatibleArtifactVersions(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                                                        @NotNull PlatformVersion platformVersion) {
        List<String> compatibleArtifactVersions = getCompatibleArtifactVersions(descriptor.getCompatibilityList(), platformVersion);
        return compatibleArtifactVersions.stream().map(ArtifactVersion::new).collect(Collectors.toList());
    }

    /**
     * Keeps the list order and any duplicates: with entries A (satisfied, versions 1.0 and 1.1)
     * and B (not satisfied, 2.0), the result is [1.0, 1.1].
     */
    @NotNull
    private static List<String> getCompatibleArtifactVersions(@NotNull List<AppComponentCompatibilityInfo> compatibilityList,
                                                              @NotNull PlatformVersion platformVersion) {
        List<String> artifactVersions = compatibilityList.stream()
                .filter(info -> info.satisfiesRequirement(platformVersion))
                .map(AppComponentCompatibilityInfo::getArtifactVersions)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        return artifactVersions;
    }

    /**
     * True when at least one compatibility entry accepted by the platform lists a version; cheaper
     * than ranking as getLatestCompatibleVersion does.
     */
    public static boolean hasCompatibleVersion(@NotNull AppComponentDescriptor descriptor,
                                               @NotNull PlatformVersion platformVersion) {
        return !(getCompatibleArtifactVersions(descriptor.getCompatibilityList(), platformVersion).isEmpty());
    }

    /**
     * Matches ids exactly, because id.equals is called on the argument, and a descriptor with a
     * null id never matches.
     */
    @Nullable
    public static AppComponentDescriptor findById(@NotNull Collection<? extends AppComponentDescriptor> descriptors, @NotNull String id) {
        return descriptors.stream()
                .filter(item -> id.equals(item.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Collectors.toMap throws IllegalStateException if two descriptors share an id, and a null id
     * or value also fails, so callers must pass descriptors with unique, non-null ids.
     */
    public static <T extends AppComponentDescriptor> Map<String, T> toIdMap(Collection<T> descriptors) {
        return descriptors.stream()
                .collect(Collectors.toMap(AppComponentDescriptor::getId, descr -> descr));
    }

    /**
     * Tag match ignores case.
     */
    public static boolean hasTag(@NotNull String tag, @NotNull MarketplaceAppComponentDescriptor appComponentDescriptor) {
        return appComponentDescriptor.getTags()
                .stream()
                .anyMatch(tag::equalsIgnoreCase);
    }

    /**
     * Every requested tag must be present; an empty tag collection returns true.
     */
    public static boolean hasTags(@NotNull Collection<String> tags, @NotNull MarketplaceAppComponentDescriptor appComponentDescriptor) {
        return tags.stream()
                .allMatch(tag -> hasTag(tag, appComponentDescriptor));
    }

    /**
     * @return <code>true</code> if passed AC is not for free, otherwise <code>false</code>
     */
    public static <T extends AppComponentDescriptor> boolean isCommercial(@NotNull T descriptor) {
        // Only marketplace descriptors can be commercial; custom descriptors always report false.
        return descriptor instanceof MarketplaceAppComponentDescriptor
                && ((MarketplaceAppComponentDescriptor) descriptor).isCommercial();
    }

    /**
     * The connection is subscribed to both the imported and the import-failed topics so the add-on
     * is added after the next import whichever way it ends. Both listeners share one runnable that
     * receives the same connection, which lets the first event end the subscription.
     */
    public static void addRestApiAddon(Project project, Pair<String, String> data) {
        MessageBusConnection connection = project.getMessageBus().connect();

        Runnable sync = () -> addRestApiAddon(project, connection, data);
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, (ProjectDataImportedListener) sync::run);
        connection.subscribe(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC, (ProjectDataImportFailedListener) sync::run);
    }

    /**
     * The disposed check skips a second delivery after the connection is gone, and disconnecting
     * before starting the task keeps the work from being queued twice.
     */
    private static void addRestApiAddon(Project project, MessageBusConnection connection, Pair<String, String> data) {
        if (Disposer.isDisposed(connection)) {
            return;
        }
        connection.disconnect();

        // Runs as a cancellable background task titled for the progress bar; the project model is
        // read and changed inside run.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Adding Rest Add-on", true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                StudioProject studioProject = StudioProject.getInstance(project);
                // Built before the base project is added; it is posted only on the path that
                // really adds one.
                ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(studioProject, this);

                // The pair carries the REST client id first and the secret second; both are stored
                // as web module properties below.
                String id = data.first;
                String secret = data.second;
                String platformVersion = getRestApiVersion(studioProject);

                String rootPackage = "com.telsaria.addon.restapi";
                // The name is the last package segment ("restapi"), while the presentation GAV
                // uses artifact "restapi-global"; both use the version chosen by
                // getRestApiVersion.
                BaseProject baseProject = new BaseProject(project,
                        StringUtils.substringAfterLast(rootPackage, "."), rootPackage, platformVersion, false);
                baseProject.setPresentationGav(String.format("%s:%s:%s",
                        rootPackage, "restapi-global", platformVersion));
                baseProject.addProperty(CubaModule.WEB.getModuleName(), "cuba.rest.client.id", id);
                baseProject.addProperty(CubaModule.WEB.getModuleName(), "cuba.rest.client.secret", secret);

                // If any own base project equals this one apart from version, the task returns
                // without adding, posting an event or notifying, so a repeated call cannot add a
                // duplicate.
                List<BaseProject> projects = studioProject.getOwnBaseProjects();
                for (BaseProject p : projects) {
                    if (p.equalsIgnoreVersion(baseProject)) {
                        return;
                    }
                }

                // Adding the project comes before posting the change event and before the success
                // notification.
                studioProject.addOwnBaseProject(baseProject);
                projectChangeEvent.postIfChanged(project);

                String message = MainResourceBundle.message("SuccessfulMsg.restApiAdded");
                CubaNotificationsManager.showSuccessfulOperationNotification(message, project);
            }
        });
    }

    /**
     * Reads the platform version through the backend utility (fully qualified because this package
     * has its own PlatformVersion). It asks AddonUpdatesChecker for the newest compatible
     * "rest-api" version and uses "7.1.0" when the checker returns null.
     */
    protected static String getRestApiVersion(StudioProject studioProject) {
        String platformVersion = com.telsaria.studio.backend.util.PlatformVersion.getVersion(studioProject.getProject());

        ArtifactVersion calcVersion = AddonUpdatesChecker.getInstance(studioProject.getProject())
                .addonLatestCompatibleVersion("rest-api", PlatformVersion.create(platformVersion));

        return calcVersion != null ? calcVersion.myValue : "7.1.0";
    }

    /**
     * instanceof is false for null, so a null descriptor is not a marketplace one.
     */
    @Contract(value = "null -> false", pure = true)
    public static boolean isMarketplace(@Nullable AppComponentDescriptor descriptor) {
        return descriptor instanceof MarketplaceAppComponentDescriptor;
    }

    /**
     * A null version counts as not trial; "1.2.trial" counts as trial because only the ".trial"
     * suffix is checked.
     */
    public static boolean isTrial(BaseProject baseProject) {
        return Optional.ofNullable(baseProject.getVersion())
                .map(s -> s.endsWith(".trial"))
                .orElse(false);
    }
}
