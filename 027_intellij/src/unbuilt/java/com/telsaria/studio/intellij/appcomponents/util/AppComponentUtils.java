/*
 * Static helpers that relate a project's base projects to app component descriptors and pick
 * component versions for a given platform version. Installed components are matched to descriptors
 * by the group and artifact parsed from each base project's presentation GAV, while descriptor
 * lookups compare ids or exact coordinates. Version choice starts from a descriptor's
 * compatibility list, keeps the entries whose platform requirement holds, and takes the highest
 * version under ArtifactVersionComparator. A separate path adds the REST API add-on once project
 * data import finishes or fails, and fetches a matching add-on version from the Maven repository
 * inside a background task.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentCompatibilityInfo;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.CustomAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentUtils {
    private static final Logger LOG = Logger.getInstance(AppComponentUtils.class);

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM dd, yyyy");

    static final String CUBA_VERSION_VAR = "$cubaVersion";

    /**
     * Together with CUBA_PROJECT_NAME, this identifies the platform's own base project. Both parts
     * are compared ignoring case, so that project is never listed as an app component.
     */
    private static final String CUBA_PROJECT_ARTIFACT_GROUP = "com.telsaria.cuba";
    private static final String CUBA_PROJECT_NAME = "cuba";

    /**
     * Returns the project's own base projects in their original order, minus any whose group and
     * name both match the platform project. A project that matches only one of the two is kept.
     */
    public static List<BaseProject> getCustomAppComponents(StudioProject studioProject) {
        // Cuba base project is not considered as app components
        return studioProject.getOwnBaseProjects().stream()
                .filter(p -> !isCubaArtifact(p))
                .collect(Collectors.toList());
    }

    private static boolean isCubaArtifact(BaseProject p) {
        return CUBA_PROJECT_ARTIFACT_GROUP.equalsIgnoreCase(p.getArtifactGroup()) &&
                CUBA_PROJECT_NAME.equalsIgnoreCase(p.getName());
    }

    @NotNull
    public static BaseProject createBaseProject(@NotNull Project mainProject,
                                                @NotNull AppComponentDescriptor relatedDescriptor,
                                                @NotNull ArtifactVersion version) {
        // The base project takes the descriptor's coordinates and version, with the boolean set to
        // false. Its presentation GAV is written as group:artifact:version, so group "g", artifact
        // "a" and version "1.0" give "g:a:1.0", which the lookups below parse back.
        final BaseProject baseProject = new BaseProject(mainProject,
                relatedDescriptor.getArtifactId(), relatedDescriptor.getGroupId(), version.myValue, false);
        baseProject.setPresentationGav(
                String.format("%s:%s:%s", relatedDescriptor.getGroupId(), relatedDescriptor.getArtifactId(), version.myValue));
        return baseProject;
    }

    /**
     * Overload for an installed base project. A missing installed version is logged and treated as
     * not outdated, without any comparison.
     */
    public static boolean isOutdatedComponentVersion(
            @NotNull BaseProject baseProject,
            @NotNull AppComponentDescriptor relatedDescriptor,
            @NotNull PlatformVersion platformVersion) {

        final String componentVersion = baseProject.getVersion();
        if (componentVersion == null) {
            LOG.info(String.format("Could not get installed version of '%s' component", relatedDescriptor.getName()));
            return false;
        }

        return isOutdatedComponentVersion(
                new ArtifactVersion(componentVersion), relatedDescriptor, platformVersion);
    }

    /**
     * A component is outdated when the installed version ranks below the newest version compatible
     * with the platform. With no compatible version the result is false. For example, installed
     * 1.0 against latest 1.2 gives true if the comparator ranks 1.0 below 1.2.
     */
    public static boolean isOutdatedComponentVersion(@NotNull ArtifactVersion componentVersion,
                                                     @NotNull AppComponentDescriptor relatedDescriptor,
                                                     @NotNull PlatformVersion platformVersion) {
        final ArtifactVersion latestVersion = getLatestCompatibleVersion(relatedDescriptor, platformVersion);
        if (latestVersion == null) {
            LOG.info(String.format("Could not get latest version for component '%s'", relatedDescriptor.getName()));
            return false;
        }

        final ArtifactVersionComparator comparator = new ArtifactVersionComparator(platformVersion);
        return comparator.compare(componentVersion, latestVersion) < 0;
    }

    @Nullable
    public static synchronized String getLastUpdatedDate(
            @NotNull AppComponentDescriptor appComponent) {
        // Returns null when the descriptor has no update time. Otherwise it formats the time as
        // abbreviated month, two-digit day and four-digit year in the default locale.
        return appComponent.getUpdateDateTime()
                .map(d -> d.format(DATE_FORMATTER))
                .orElse(null);
    }

    @Nullable
    public static BaseProject findInstalledBaseProject(@NotNull StudioProject studioProject,
                                                       @NotNull AppComponentDescriptor relatedDescriptor) {

        // Only custom app components are searched, so the platform project is never returned. The
        // first base project whose parsed presentation GAV matches the descriptor's group and
        // artifact wins.
        return getCustomAppComponents(studioProject).stream()
                .filter(p -> isEqualGroupAndName(relatedDescriptor, p))
                .findFirst().orElse(null);
    }

    private static boolean isEqualGroupAndName(@NotNull AppComponentDescriptor descriptor, @NotNull BaseProject baseProject) {
        return checkProjectArtifact(baseProject, descriptor.getGroupId(), descriptor.getArtifactId());
    }

    private static boolean checkProjectArtifact(@NotNull BaseProject baseProject, @NotNull String groupId, @NotNull String artifactId) {
        // Matching reads the presentation GAV, not the base project's name field. For the REST
        // add-on this means the match is on "restapi-global", not on "restapi".
        final ArtifactCoordinates projectArtifact = ArtifactCoordinates.parse(baseProject.getPresentationGav());
        return projectArtifact.checkName(groupId, artifactId);
    }

    private static boolean checkDescriptorArtifact(@NotNull AppComponentDescriptor descriptor, @NotNull String groupId, @NotNull String artifactId) {
        // Compares the descriptor's own fields exactly and case-sensitively; no GAV string is
        // parsed here.
        return descriptor.getArtifactId().equals(artifactId) && descriptor.getGroupId().equals(groupId);
    }

    @Nullable
    public static AppComponentDescriptor findDescriptor(@NotNull Collection<AppComponentDescriptor> descriptors,
                                                        @NotNull String groupId, @NotNull String artifactId) {
        return descriptors.stream()
                .filter(d -> checkDescriptorArtifact(d, groupId, artifactId))
                .findFirst().orElse(null);
    }

    /**
     * The generic form keeps the caller's descriptor subtype. It returns the first related
     * descriptor in iteration order, or null.
     */
    @Nullable
    public static <T extends AppComponentDescriptor> T findDescriptor(@NotNull Collection<T> descriptors,
                                                                         @NotNull BaseProject baseProject) {
        return descriptors.stream()
                .filter(d -> isRelated(baseProject, d))
                .findFirst().orElse(null);
    }
    
    private static boolean isRelated(@NotNull BaseProject baseProject, @NotNull AppComponentDescriptor relatedDescriptor) {
        return checkProjectArtifact(baseProject, relatedDescriptor.getGroupId(), relatedDescriptor.getArtifactId());
    }

    @Nullable
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull AppComponentDescriptor descriptor,
                                                             @NotNull PlatformVersion platformVersion) {

        return getLatestCompatibleVersion(descriptor.getCompatibilityList(), platformVersion);
    }

    /**
     * Pools the artifact versions of every entry whose requirement holds, duplicates included, and
     * returns the maximum; an empty pool gives null. For example, entries [1.0, 1.1] and [2.0],
     * with both requirements holding, pool 1.0, 1.1 and 2.0, and 2.0 is returned if the comparator
     * ranks it highest.
     */
    public static ArtifactVersion getLatestCompatibleVersion(@NotNull List<AppComponentCompatibilityInfo> compatibilityList,
                                                             @NotNull PlatformVersion platformVersion) {
        final List<String> compatibleVersions = getCompatibleArtifactVersions(compatibilityList, platformVersion);
        return compatibleVersions.stream().map(ArtifactVersion::new)
                .max(new ArtifactVersionComparator(platformVersion))
                .orElse(null);
    }

    @NotNull
    public static AppComponentDescriptor createCustomAppComponentDescriptor(
            @NotNull BaseProject componentProject) {
        // The id is group:artifact, and both the name and the artifact id are the artifact part of
        // the presentation GAV. No version or compatibility list is set here.
        final CustomAppComponentDescriptor descriptor = new CustomAppComponentDescriptor();
        final ArtifactCoordinates projectArtifact =
                ArtifactCoordinates.parse(componentProject.getPresentationGav());

        descriptor.setId(projectArtifact.myGroupId + ':' + projectArtifact.myArtifactId);
        descriptor.setName(projectArtifact.myArtifactId);
        descriptor.setArtifactId(projectArtifact.myArtifactId);
        descriptor.setGroupId(projectArtifact.myGroupId);
        return descriptor;
    }

    public static boolean isIncompatible(@NotNull BaseProject baseProject,
                                         @NotNull MarketplaceAppComponentDescriptor relatedDescriptor,
                                         @NotNull PlatformVersion platformVersion) {

        return false;
    }

    /**
     * Wraps each compatible version string in list order. A version listed under two satisfied
     * entries therefore appears twice.
     */
    public static List<ArtifactVersion> getCompatibleArtifactVersions(
            @NotNull MarketplaceAppComponentDescriptor marketplaceDescriptor,
            @NotNull PlatformVersion platformVersion) {

        final List<String> compatibleVersions =
                getCompatibleArtifactVersions(marketplaceDescriptor.getCompatibilityList(), platformVersion);

        return compatibleVersions.stream()
                .map(ArtifactVersion::new)
                .collect(Collectors.toList());
    }

    @NotNull
    private static List<String> getCompatibleArtifactVersions(
            @NotNull List<AppComponentCompatibilityInfo> compatibilityList,
            @NotNull PlatformVersion platformVersion) {
        // Keeps the entries whose requirement holds for the platform version and concatenates
        // their version lists in order. An empty compatibility list yields an empty list.
        final List<String> compatibleVersions = compatibilityList.stream()
                .filter(cb -> cb.satisfiesRequirement(platformVersion))
                .map(AppComponentCompatibilityInfo::getArtifactVersions)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return compatibleVersions;
    }

    /**
     * True when at least one satisfied entry lists a version. An entry that holds but has an empty
     * version list does not count.
     */
    public static boolean hasCompatibleVersion(@NotNull AppComponentDescriptor descriptor,
                                               @NotNull PlatformVersion platformVersion) {
        return getCompatibleArtifactVersions(
                descriptor.getCompatibilityList(), platformVersion
        ).size() > 0;
    }

    /**
     * Calling id.equals keeps a descriptor with a null id from matching, where a call on d.getId()
     * would throw.
     */
    @Nullable
    public static AppComponentDescriptor findById(
            @NotNull Collection<? extends AppComponentDescriptor> descriptors,
            @NotNull String id) {

        return descriptors.stream()
                .filter(d -> id.equals(d.getId()))
                .findFirst().orElse(null);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two descriptors share an id, so ids must
     * be unique.
     */
    public static <T extends AppComponentDescriptor> Map<String, T> toIdMap(Collection<T> descriptors) {
        return descriptors.stream()
                .collect(Collectors.toMap(AppComponentDescriptor::getId, Function.identity()));
    }

    /**
     * The match ignores case, so tag "Reports" matches a descriptor tag "reports".
     */
    public static boolean hasTag(@NotNull String tag, @NotNull MarketplaceAppComponentDescriptor descriptor) {
        return descriptor.getTags().stream()
                .anyMatch(tag::equalsIgnoreCase);
    }

    /**
     * Every requested tag must be present. An empty tag collection yields true.
     */
    public static boolean hasTags(@NotNull Collection<String> tags, @NotNull MarketplaceAppComponentDescriptor descriptor) {
        return tags.stream()
                .allMatch(tag -> hasTag(tag, descriptor));
    }

    /**
     * Only marketplace descriptors can be commercial; any other subtype gives false.
     */
    public static <T extends AppComponentDescriptor> boolean isCommercial(@NotNull T c) {
        return c instanceof MarketplaceAppComponentDescriptor
                && ((MarketplaceAppComponentDescriptor) c).isCommercial();
    }

    /**
     * Defers the add until project data import ends. The same runnable is subscribed to both the
     * imported and the import-failed topics, so either outcome triggers it.
     */
    public static void addRestApiAddon(Project project, Object sender, @Nullable String platformVersion) {
        final MessageBusConnection connection = project.getMessageBus().connect();
        Runnable runnable = () -> addRestApiAddon(project, connection, sender, platformVersion);
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                (ProjectDataImportedListener) runnable::run);
        connection.subscribe(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC,
                (ProjectDataImportFailedListener) runnable::run);
    }

    private static void addRestApiAddon(Project project, MessageBusConnection connection, Object sender, @Nullable String platformVersion) {
        // Only the first event acts. disconnect() disposes the connection, so a later delivery on
        // either topic sees it disposed and returns.
        if (Disposer.isDisposed(connection)) return;
        connection.disconnect();

        // Runs as a cancellable background task because getRestApiVersion may query the Maven
        // repository.
        final Task restApiAddonTask = new Task.Backgroundable(project, "Adding Rest Add-on", true) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                StudioProject studioProject = StudioProject.getInstance(project);
                // The change event is created before the project is modified and is posted only
                // after a new base project has actually been added.
                ProjectChangeEvent changeEvent = new ProjectChangeEvent(studioProject, sender);

                String version = getRestApiVersion(studioProject, platformVersion);

                BaseProject restBaseProject = new BaseProject(project,
                        "restapi", "com.telsaria.addon.restapi", version, false);
                restBaseProject.setPresentationGav("com.telsaria.addon.restapi:restapi-global:" + version);

                // If an own base project already equals the add-on apart from its version, the
                // task stops with no change, event or notification. An existing add-on is thus
                // neither duplicated nor given a new version.
                for (BaseProject ownProject : studioProject.getOwnBaseProjects()) {
                    if (ownProject.equalsIgnoreVersion(restBaseProject)) {
                        return;
                    }
                }

                studioProject.addOwnBaseProject(restBaseProject);

                changeEvent.postIfChanged(project);

                CubaNotificationsManager.showSuccessfulOperationNotification(
                        MainResourceBundle.message("SuccessfulMsg.restApiAdded"), project);
            }
        };

        ProgressManager.getInstance().run(restApiAddonTask);
    }

    /**
     * A blank platform version is replaced by the project's own. If getMajorMinor cannot extract a
     * value, the default "7.1.0" is returned without querying the repository.
     */
    static String getRestApiVersion(StudioProject studioProject, @Nullable String platformVersion) {
        if (StringUtils.isBlank(platformVersion)) {
            platformVersion = com.telsaria.studio.backend.util.PlatformVersion.getVersion(studioProject.getProject());
        }
        String majorMinor = com.telsaria.studio.backend.util.PlatformVersion.getMajorMinor(platformVersion);
        if (majorMinor == null) {
            return "7.1.0";
        }

        MavenRepository mavenRepository = MavenRepository.getInstance();
        // The set drops duplicate versions reported by the repository. It is filled inside the
        // lambda, which cannot reassign a local variable.
        Set<String> versionSet = new HashSet<>();

        // submitTransactionAndWait blocks until the fetch has run, so versionSet is complete
        // before the stream below reads it. Runtime exceptions propagate unchanged, and other
        // checked exceptions are wrapped in RuntimeException.
        TransactionGuard.getInstance().submitTransactionAndWait(() -> {
            try {
                List<String> versions = mavenRepository.getArtifactVersions(studioProject.getProject(),
                        studioProject.getCubaRepositoryNN(), "com.telsaria.addon.restapi", "restapi-global",
                        studioProject.isMavenLocal(), true);

                versionSet.addAll(versions);
            } catch (IOException e) {
                // ignored: the default version is used
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Blank entries are skipped. Any fetched version with the same major.minor as the platform
        // is accepted; the highest such version is taken. With no match, the default is
        // used.
        return StreamEx.of(versionSet)
                .filter(version -> {
                    // Suppose the fetched set holds 7.2.1, 7.2.10 and 7.3.0, and only the first
                    // two share the platform's major.minor. compareVersionNumbers compares the
                    // parts as numbers, so 7.2.10 ranks above 7.2.1 and is returned.
                    if (StringUtils.isBlank(version))
                        return false;
                    else
                        return majorMinor.equals(com.telsaria.studio.backend.util.PlatformVersion.getMajorMinor(version));
                })
                .max(StringUtil::compareVersionNumbers)
                .orElse("7.1.0");
    }

    @Contract(value = "null -> false", pure = true)
    public static boolean isMarketplace(@Nullable AppComponentDescriptor descriptor) {
        return descriptor instanceof MarketplaceAppComponentDescriptor;
    }

    /**
     * True only when the version string ends with ".trial", as "1.4.0.trial" does. A null version
     * gives false.
     */
    public static boolean isTrial(BaseProject baseProject) {
        return Optional.ofNullable(baseProject.getVersion())
                .map(v -> v.endsWith(".trial"))
                .orElse(false);
    }
}
