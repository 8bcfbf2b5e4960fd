/*
 * Keeps a pending set of add-on install, update and uninstall choices for one project and writes
 * them into the project's base project list only when applyChanges runs. The record and revert
 * methods fill four maps and mirror every change into an AppComponentsModel. The state queries
 * read those maps first and fall back on whether the project already holds a matching base
 * project. Marketplace descriptors, the view descriptor and the account profile come from
 * providers and are loaded by reloadMarketplaceData or runWithLoadedAddonDescriptors. Until they
 * are loaded, the descriptor list is empty and every installed component resolves to a custom
 * descriptor.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.backend.AddAddOnEvent;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.RepositoryExtensionsKt;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.gradle.RemovePremiumReposKt;
import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfileKt;
import com.telsaria.studio.intellij.account.service.AccountService;
import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceGroupDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.telsaria.studio.intellij.appcomponents.extension.StudioProjectKt;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion;
import com.telsaria.studio.intellij.appcomponents.util.ExtensionsKt;
import com.telsaria.studio.intellij.appcomponents.util.MarketplaceAddonsSearch;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.telsaria.studio.intellij.appcomponents.util.StudioProjectExtensionsKt;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentState;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsModel;
import com.telsaria.studio.intellij.ui.appcomponents.ProjectRepoModelEditor;
import com.telsaria.studio.intellij.ui.appcomponents.StudioRepoCommitManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.SystemIndependent;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class AddonsDialogController implements ProjectRepoModelEditor, Disposable {
    private static final Logger logger = Logger.getInstance(AddonsDialogController.class);

    public final Project project;
    public final StudioProject studioProject;
    private final MarketplaceDescriptorsProvider descriptorsProvider;
    private final AccountService accountService;

    /**
     * Read from the account service with the marketplace data; null while not logged in.
     */
    @Nullable
    private volatile MarketplaceProfile marketplaceProfile;
    /**
     * Starts null and is written only by the profile reload, from the profile read in that same
     * call.
     */
    @Nullable
    private volatile BasicSubscriptionInfo subscriptionInfo;

    /**
     * Replaced as a whole on each reload and never changed in place; readers get a copy from
     * getAvailableMarketplaceComponents. An empty list means either not loaded yet or a failed
     * fetch, and both make runWithLoadedAddonDescriptors fetch again.
     */
    @NotNull
    private volatile List<MarketplaceAppComponentDescriptor> availableMarketplaceComponents;
    /**
     * Supplies the category descriptors used by search and the group descriptors; EMPTY before the
     * first load and after a failed one.
     */
    @NotNull
    private volatile MarketplaceViewDescriptor marketplaceViewDescriptor;

    /**
     * Built once for this controller's project; applyChanges posts it only through postIfChanged.
     */
    private final ProjectChangeEvent projectChangeEvent;

    /**
     * Lazy cache keyed by descriptor id, filled on first use and never cleared here. It therefore
     * keeps the installed components and marketplace matches seen at that first call. If it is
     * built before descriptors load, every entry is a custom descriptor.
     */
    private Map<String, AppComponentDescriptor> myInstalledComponentsMap;

    /**
     * Pending installs: descriptor to the version that will be written as a new base project.
     * Lookups depend on the descriptors' equals and hashCode.
     */
    private final Map<AppComponentDescriptor, ArtifactVersion> componentsToInstall;
    /**
     * Pending updates: descriptor to the version that replaces the installed base project's
     * version at commit time.
     */
    private final Map<AppComponentDescriptor, ArtifactVersion> componentsToUpdate;
    /**
     * Pending uninstalls: descriptor to the exact base project found when it was marked, which is
     * the object removed at commit time.
     */
    private final Map<AppComponentDescriptor, BaseProject> componentsToUninstall;
    /**
     * Repositories to add alongside a component; commitRepos drops duplicate values, so a repo
     * shared by several descriptors is committed once.
     */
    private final Map<AppComponentDescriptor, MavenRepo> reposToInstall;

    /**
     * Mirrors the pending state for the UI; each install, update, uninstall and revert method
     * calls the matching method here.
     */
    public final AppComponentsModel appComponentsModel;
    @Nullable
    public final Path defaultLocalRepoPath;

    public boolean closed;
    /**
     * Null means no choice has been made in the dialog. isUseMavenLocal fills it from the project
     * on first read, and applyChanges writes it back only when it is non-null.
     */
    @Nullable
    private Boolean useMavenLocal;

    /**
     * The order of assignments matters here: project and studioProject must be set before the
     * change event and the default repo path are built, because both read them.
     */
    public AddonsDialogController(@NotNull Project project) {
        this.descriptorsProvider = MarketplaceDescriptorsProvider.getInstance();
        this.accountService = AccountService.getInstance();

        this.availableMarketplaceComponents = Collections.emptyList();
        this.marketplaceViewDescriptor = MarketplaceViewDescriptor.EMPTY;

        this.componentsToInstall = new HashMap<>();
        this.componentsToUpdate = new HashMap<>();
        this.componentsToUninstall = new HashMap<>();
        this.reposToInstall = new HashMap<>();
        this.appComponentsModel = new AppComponentsModel();
        this.closed = false;
        this.useMavenLocal = null;

        this.project = project;
        this.studioProject = StudioProject.getInstance(project);

        this.projectChangeEvent = new ProjectChangeEvent(this.studioProject, this);
        this.defaultLocalRepoPath = createDefaultLocalRepoPath();
    }

    /**
     * Resolves "trial_repository" under the project base path; for a base path of /work/app it
     * gives /work/app/trial_repository. Returns null when there is no base path, or when Paths.get
     * throws (for example on an invalid path), after logging a warning.
     */
    @Nullable
    public Path createDefaultLocalRepoPath() {
        try {
            @SystemIndependent String basePath = project.getBasePath();
            if (basePath == null) {
                return null;
            }

            return Paths.get(basePath, "trial_repository");
        } catch (Exception e) {
            logger.warn("Could not create default repo path", e);
            return null;
        }
    }

    /**
     * Loads the descriptors, then the view, then the profile. The first two catch their own
     * exceptions and fall back to empty data. The profile step catches nothing, so an exception
     * there skips doFinally.
     */
    public void reloadMarketplaceData(@Nullable Runnable doFinally) {
        reloadAddonDescriptors();
        reloadViewDescriptor();
        reloadMarketplaceProfileAndSubscriptionInfo();

        if (doFinally != null) {
            doFinally.run();
        }
    }

    /**
     * Descriptors go through the CUBA 6 fixer before being stored. On any exception the previous
     * list is dropped for an empty one, not kept.
     */
    private void reloadAddonDescriptors() {
        try {
            availableMarketplaceComponents = fixDescriptorsIfNeeded(descriptorsProvider.requestAppComponents());
        } catch (Exception e) {
            logger.error("Cant get marketplace descriptors", e);
            availableMarketplaceComponents = Collections.emptyList();
        }
    }

    private void reloadViewDescriptor() {
        try {
            marketplaceViewDescriptor = descriptorsProvider.requestView();
        } catch (Exception e) {
            logger.error("Cant get marketplace view descriptor", e);
            marketplaceViewDescriptor = MarketplaceViewDescriptor.EMPTY;
        }
    }

    /**
     * The subscription is the profile's current one; without a profile it is left as it was.
     */
    private void reloadMarketplaceProfileAndSubscriptionInfo() {
        // The profile is read once into a local, so the stored profile and the subscription
        // derived from it come from the same read.
        MarketplaceProfile marketplaceProfile = this.accountService.getMarketplaceProfile();

        if (marketplaceProfile != null) {
            this.subscriptionInfo = MarketplaceProfileKt.findCurrentSubscription(marketplaceProfile);
        }

        this.marketplaceProfile = marketplaceProfile;
    }

    /**
     * Fetches only when the list is null or empty. The runnable sits in a finally block, so it
     * runs even when the fetch throws, and then sees whatever list the fetch left.
     */
    public void runWithLoadedAddonDescriptors(@Nullable Runnable runnable) {
        try {
            if (CollectionUtils.isEmpty(availableMarketplaceComponents)) {
                reloadAddonDescriptors();
            }
        } finally {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * The platform version is read at reload time; on CUBA 6 the descriptors are rewritten by the
     * fixer, otherwise the same list is returned.
     */
    private List<MarketplaceAppComponentDescriptor> fixDescriptorsIfNeeded(List<MarketplaceAppComponentDescriptor> descriptors) {
        return currPlatformVersion().isCuba6() ? new Cuba6PlatformAddonsFixer().fix(descriptors) : descriptors;
    }

    @NotNull
    public Map<String, AppComponentDescriptor> getInstalledComponentsMap() {
        if (myInstalledComponentsMap == null) {
            // Each custom app component of the project becomes its marketplace descriptor when one
            // matches, else a fresh custom descriptor. Collectors.toMap throws
            // IllegalStateException if two entries share an id.
            myInstalledComponentsMap = AppComponentUtils.getCustomAppComponents(studioProject)
                    .stream()
                    .map(this::findOrCreateComponentDescriptor)
                    .collect(Collectors.toMap(AppComponentDescriptor::getId, componentDescriptor -> componentDescriptor));
        }
        return myInstalledComponentsMap;
    }

    /**
     * Does nothing when no version fits the current platform, unlike addAppComponentToInstall,
     * which throws in that case.
     */
    public void updateComponentToLatestVersion(AppComponentDescriptor descriptor) {
        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (latestCompatibleVersion == null) {
            return;
        }
        updateComponentVersion(descriptor, latestCompatibleVersion);
    }

    /**
     * A second call for the same descriptor overwrites the earlier pending version.
     */
    private void updateComponentVersion(AppComponentDescriptor descriptor, ArtifactVersion version) {
        componentsToUpdate.put(descriptor, version);
        appComponentsModel.update(descriptor);
    }

    /**
     * The assertion is only checked when assertions are enabled. Without a compatible version the
     * call fails with IllegalStateException and records nothing.
     */
    public void addAppComponentToInstall(@NotNull AppComponentDescriptor descriptor) {
        assert AppComponentUtils.isMarketplace(descriptor);

        ArtifactVersion componentLatestVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (componentLatestVersion == null) {
            throw new IllegalStateException("Latest compatible version is not found");
        }

        addAppComponentToInstall(descriptor, componentLatestVersion);
    }

    public void addAppComponentToInstall(@NotNull AppComponentDescriptor descriptor, @NotNull ArtifactVersion version) {
        addAppComponentToInstall(descriptor, version, null);
    }

    /**
     * Install or update is decided by id against the installed map. An id that is already
     * installed becomes a pending update at the given version rather than a second install. The
     * repo is recorded in both cases.
     */
    public void addAppComponentToInstall(@NotNull AppComponentDescriptor descriptor, @NotNull ArtifactVersion version, @Nullable MavenRepo mavenRepo) {
        if (!getInstalledComponentsMap().containsKey(descriptor.getId())) {
            componentsToInstall.put(descriptor, version);
            appComponentsModel.install(descriptor);
        } else {
            updateComponentVersion(descriptor, version);
        }

        if (mavenRepo != null) {
            reposToInstall.put(descriptor, mavenRepo);
        }
    }

    /**
     * The version comes from the base project itself and must be present. The descriptor is the
     * matching marketplace one, or a custom descriptor built from the base project.
     */
    public void addAppComponentToInstall(@NotNull BaseProject baseProject) {
        MarketplaceAppComponentDescriptor componentDescriptor = findMarketplaceDescriptor(baseProject);
        ArtifactVersion artifactVersion = ArtifactVersion.ofBaseProject(baseProject);

        if (artifactVersion == null) {
            throw new IllegalArgumentException("Artifact has no version");
        }

        if (componentDescriptor != null) {
            addAppComponentToInstall(componentDescriptor, artifactVersion);
        } else {
            addAppComponentToInstall(AppComponentUtils.createCustomAppComponentDescriptor(baseProject), artifactVersion);
        }
    }

    /**
     * The base project is captured now, and commit later removes that same object. The cast
     * requires an AbstractAppComponentDescriptor, otherwise it throws ClassCastException. The
     * assertion only guards when assertions are enabled.
     */
    public void addComponentToUninstall(AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);

        assert baseProject != null;

        componentsToUninstall.put(descriptor, baseProject);
        ((AbstractAppComponentDescriptor) descriptor).setDeleted(true);

        appComponentsModel.uninstall(descriptor);
    }

    @NotNull
    private AppComponentDescriptor findOrCreateComponentDescriptor(@NotNull BaseProject componentProject) {
        MarketplaceAppComponentDescriptor marketplaceDescriptor = findMarketplaceDescriptor(componentProject);
        return marketplaceDescriptor != null ? marketplaceDescriptor : AppComponentUtils.createCustomAppComponentDescriptor(componentProject);
    }

    /**
     * Swaps the installed base project for a new one built at updateVersion. Nothing happens if no
     * installed base project is found when the commit runs.
     */
    private void commitAppComponentUpdate(@NotNull AppComponentDescriptor descriptor, @NotNull ArtifactVersion updateVersion) {
        BaseProject installedBaseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        if (installedBaseProject != null) {
            studioProject.getOwnBaseProjects().remove(installedBaseProject);
            studioProject.getOwnBaseProjects().add(AppComponentUtils.createBaseProject(project, descriptor, updateVersion));
        }
    }

    /**
     * Also clears the deleted flag set by addComponentToUninstall, with the same cast requirement.
     */
    public void revertUninstallAppComponent(@NotNull AppComponentDescriptor descriptor) {
        componentsToUninstall.remove(descriptor);
        ((AbstractAppComponentDescriptor) descriptor).setDeleted(false);
        appComponentsModel.revertUninstall(descriptor);
    }

    /**
     * Drops any repo recorded for the descriptor, so a reverted install adds no repository.
     */
    public void revertInstallAppComponent(@NotNull AppComponentDescriptor descriptor) {
        componentsToInstall.remove(descriptor);
        appComponentsModel.revertInstall(descriptor);
        reposToInstall.remove(descriptor);
    }

    public void revertUpdateAppComponent(@NotNull AppComponentDescriptor descriptor) {
        componentsToUpdate.remove(descriptor);
        appComponentsModel.revertUpdate(descriptor);
    }

    /**
     * Each pending install becomes a new base project built from its descriptor and recorded
     * version, appended to the project's own base projects.
     */
    private void commitPendingToInstallComponents() {
        componentsToInstall
                .keySet()
                .stream()
                .map(it -> AppComponentUtils.createBaseProject(project, it, componentsToInstall.get(it)))
                .forEach(studioProject::addOwnBaseProject);
    }

    /**
     * Removes by the base project objects captured at marking time.
     */
    private void commitPendingToRemoveComponents() {
        componentsToUninstall
                .values()
                .forEach(studioProject.getOwnBaseProjects()::remove);
    }

    private void commitUpdatedComponents() {
        componentsToUpdate.keySet()
                .forEach(it -> commitAppComponentUpdate(it, componentsToUpdate.get(it)));
    }

    /**
     * Precedence is install, then uninstall, then update, then the real project state. For
     * example, a descriptor pending both update and uninstall reports PENDING_FOR_UNINSTALL.
     */
    public AppComponentState getAppComponentState(AppComponentDescriptor descriptor) {
        if (isPendingForInstall(descriptor)) {
            return AppComponentState.PENDING_FOR_INSTALL;
        }
        if (isPendingForUninstall(descriptor)) {
            return AppComponentState.PENDING_FOR_UNINSTALL;
        }
        if (isPendingForUpdate(descriptor)) {
            return AppComponentState.PENDING_FOR_UPDATE;
        }
        return isInstalledComponent(descriptor) ? AppComponentState.INSTALLED : AppComponentState.NON_INSTALLED;
    }

    public boolean isPendingForInstall(@NotNull AppComponentDescriptor descriptor) {
        return componentsToInstall.containsKey(descriptor);
    }

    public boolean isPendingForUpdate(@NotNull AppComponentDescriptor descriptor) {
        return componentsToUpdate.containsKey(descriptor);
    }

    public boolean isPendingForUninstall(@NotNull AppComponentDescriptor descriptor) {
        return componentsToUninstall.containsKey(descriptor);
    }

    public boolean isPending(@NotNull AppComponentDescriptor descriptor) {
        return isPendingForInstall(descriptor) || isPendingForUninstall(descriptor) || isPendingForUpdate(descriptor);
    }

    public boolean isPendingForInstallOrUpdate(@NotNull AppComponentDescriptor descriptor) {
        return isPendingForInstall(descriptor) || isPendingForUpdate(descriptor);
    }

    /**
     * Reflects only the project's current base projects and ignores anything pending.
     */
    public boolean isInstalledComponent(@NotNull AppComponentDescriptor descriptor) {
        return AppComponentUtils.findInstalledBaseProject(studioProject, descriptor) != null;
    }

    @Nullable
    public ArtifactVersion getPendingForInstallComponentVersion(@NotNull AppComponentDescriptor descriptor) {
        return componentsToInstall.get(descriptor);
    }

    @Nullable
    public ArtifactVersion getPendingForUpdateComponentVersion(@NotNull AppComponentDescriptor descriptor) {
        return componentsToUpdate.get(descriptor);
    }

    /**
     * A null filter keeps every loaded descriptor. Duplicate ids make toMap throw
     * IllegalStateException.
     */
    @NotNull
    public Map<String, MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponentsMap(@Nullable PlatformVersion versionFilter) {
        return getAvailableMarketplaceComponents(versionFilter).stream().collect(Collectors.toMap(AbstractAppComponentDescriptor::getId, it -> it));
    }

    /**
     * Applies in this order: Maven-local flag, installs, removals, updates, repositories, the
     * premium repository prompt, then the events. The prompt runs after the base project list has
     * changed, so it sees the committed result. The pending maps are not cleared here.
     */
    public void applyChanges() {
        if (useMavenLocal != null) {
            studioProject.setMavenLocal(useMavenLocal);
        }

        commitPendingToInstallComponents();
        commitPendingToRemoveComponents();
        commitUpdatedComponents();
        if (!reposToInstall.isEmpty()) {
            commitRepos(reposToInstall.values());
        }
        removeUnusedPremiumRepositories();

        projectChangeEvent.postIfChanged(this.project);
        new AddAddOnEvent().post(this.project.getMessageBus());
    }

    /**
     * distinct relies on MavenRepo equality. Local repos go through addLocalRepo, remote ones are
     * committed directly, and any other subtype is skipped.
     */
    private void commitRepos(Collection<MavenRepo> repos) {
        repos.stream().distinct().forEach(repo -> {
            if (repo instanceof MavenRepo.Local) {
                addLocalRepo(((MavenRepo.Local) repo).getPath());
            } else if (repo instanceof MavenRepo.Remote) {
                commitRepo(((MavenRepo.Remote) repo).getRepository());
            }
        });
    }

    /**
     * A null path means the Maven local repository, so only the project flag is switched on. A
     * path that already has a repo adds nothing, and a repo that cannot be created is logged and
     * skipped.
     */
    private void addLocalRepo(@Nullable Path localRepoPath) {
        if (localRepoPath == null) {
            studioProject.setMavenLocal(true);
        } else if (!ExtensionsKt.hasRepoWithPath(studioProject, localRepoPath)) {
            Repository localRepo = RepositoryExtensionsKt.createLocalRepo(project, localRepoPath);
            if (localRepo == null) {
                logger.warn("Could not create local repo");
                return;
            }

            commitRepo(localRepo);
        }
    }

    private void commitRepo(Repository repository) {
        StudioRepoCommitManager.getInstance(project).commitRepo(repository);
    }

    /**
     * Asks only when the project has no commercial add-ons among the loaded descriptors and still
     * lists premium repos. Build.gradle is edited only on YES and only when the file is found.
     */
    private void removeUnusedPremiumRepositories() {
        if (!StudioProjectExtensionsKt.hasCommercialAddons(studioProject, availableMarketplaceComponents)
                && !StudioProjectExtensionsKt.getPremiumRepos(studioProject).isEmpty()) {
            int result = Messages.showYesNoDialog(
                    project,
                    "Your 'build.gradle' file contains unnecessary CUBA Premium repositories.\n" +
                            "Would you like to remove them?",
                    "Unused Premium Repositories",
                    "Remove",
                    "Ignore",
                    Messages.getQuestionIcon()
            );

            if (result == Messages.YES) {
                GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
                if (buildGradle != null) {
                    RemovePremiumReposKt.removePremiumRepos(buildGradle);
                }
            }
        }
    }

    /**
     * Counts only component changes; pending repos and the Maven-local choice alone do not count
     * as changes.
     */
    public boolean hasChanges() {
        return !componentsToInstall.isEmpty() || !componentsToUninstall.isEmpty() || !componentsToUpdate.isEmpty();
    }

    /**
     * Installed custom components without a matching marketplace descriptor are left out.
     */
    @NotNull
    private Map<BaseProject, AppComponentDescriptor> getInstalledMarketplaceComponents() {
        Map<BaseProject, AppComponentDescriptor> installedMarketplaceComponents = new HashMap<>();
        for (BaseProject customAppComponent : AppComponentUtils.getCustomAppComponents(studioProject)) {
            MarketplaceAppComponentDescriptor descriptor = findMarketplaceDescriptor(customAppComponent);
            if (descriptor != null) {
                installedMarketplaceComponents.put(customAppComponent, descriptor);
            }
        }
        return installedMarketplaceComponents;
    }

    /**
     * Collected into a set, so equal descriptors for several base projects appear once.
     */
    @NotNull
    public Set<AppComponentDescriptor> getUpdatableComponents() {
        return getInstalledMarketplaceComponents().entrySet()
                .stream()
                .filter(entry -> AppComponentUtils.isOutdatedComponentVersion(entry.getKey(), entry.getValue(), currPlatformVersion()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
    }

    @Nullable
    private MarketplaceAppComponentDescriptor findMarketplaceDescriptor(@NotNull BaseProject baseProject) {
        return AppComponentUtils.findDescriptor(getAvailableMarketplaceComponentsMap(null).values(), baseProject);
    }

    /**
     * No version filter, and a limit of 0, which means no limit.
     */
    @NotNull
    public List<String> searchDescriptors(String query) {
        return searchDescriptors(null, query, 0);
    }

    /**
     * A limit of zero or less keeps every match. For example, a limit of 5 keeps the first five
     * ids in the order processQuery returns them. A null filter searches every loaded descriptor.
     */
    @NotNull
    public List<String> searchDescriptors(PlatformVersion versionFilter, String query, int limit) {
        return new MarketplaceAddonsSearch(
                getAvailableMarketplaceComponents(versionFilter),
                marketplaceViewDescriptor.getCategoryDescriptors()
        ).processQuery(query)
                .stream()
                .map(AbstractAppComponentDescriptor::getId)
                .limit(limit > 0 ? limit : Integer.MAX_VALUE)
                .collect(Collectors.toList());
    }

    /**
     * False for components that are not installed and for non-marketplace descriptors; otherwise
     * true when the installed version is incompatible with the current platform.
     */
    public boolean hasErrors(@NotNull AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);

        if (baseProject == null) return false;

        boolean hasErrors = false;

        if (descriptor instanceof MarketplaceAppComponentDescriptor) {
            hasErrors = AppComponentUtils.isIncompatible(baseProject, (MarketplaceAppComponentDescriptor) descriptor, currPlatformVersion());
        }

        return hasErrors;
    }

    /**
     * Only installed marketplace components can report updates; everything else gives false.
     */
    public boolean hasUpdates(@NotNull AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);

        if (baseProject == null) return false;

        if (descriptor instanceof MarketplaceAppComponentDescriptor) {
            return AppComponentUtils.isOutdatedComponentVersion(baseProject, descriptor, currPlatformVersion());
        }

        return false;
    }

    /**
     * Unlike hasUpdates, this requires the component to be installed and does not check the
     * descriptor type.
     */
    public boolean isOutdatedComponent(@NotNull AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        assert baseProject != null;

        return AppComponentUtils.isOutdatedComponentVersion(baseProject, descriptor, currPlatformVersion());
    }

    /**
     * Meant to be called only when hasErrors is true. Any other installed component makes it throw
     * IllegalStateException.
     */
    @NotNull
    public String getErrorMessage(@NotNull AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        assert baseProject != null;

        if (descriptor instanceof MarketplaceAppComponentDescriptor &&
                AppComponentUtils.isIncompatible(baseProject, (MarketplaceAppComponentDescriptor) descriptor, currPlatformVersion())) {
            return String.format("Incompatible with current %s CUBA version", currPlatformVersion());
        } else {
            throw new IllegalStateException(String.format("Requesting error message for non-error '%s' component", descriptor.getName()));
        }
    }

    /**
     * Returns the live key view: it reflects later changes, and removing from it removes the
     * pending entry without updating the model.
     */
    @NotNull
    public Set<AppComponentDescriptor> getComponentsToInstall() {
        return componentsToInstall.keySet();
    }

    @NotNull
    public Set<AppComponentDescriptor> getComponentsToUninstall() {
        return componentsToUninstall.keySet();
    }

    @NotNull
    public Set<AppComponentDescriptor> getComponentsToUpdate() {
        return componentsToUpdate.keySet();
    }

    /**
     * Null when the component is not installed or has no version. A CUBA version variable is
     * resolved to the current platform version.
     */
    @Nullable
    public ArtifactVersion getInstalledAppComponentVersion(AppComponentDescriptor componentDescriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, componentDescriptor);
        return baseProject == null || baseProject.getVersion() == null ? null : fixCubaVersionVar(new ArtifactVersion(baseProject.getVersion()));
    }

    @Nullable
    public ArtifactVersion getComponentToInstallVersion(AppComponentDescriptor componentDescriptor) {
        return componentsToInstall.get(componentDescriptor);
    }

    @Nullable
    public ArtifactVersion getComponentToUpdateVersion(AppComponentDescriptor componentDescriptor) {
        return componentsToUpdate.get(componentDescriptor);
    }

    @Nullable
    public ArtifactVersion getMarketplaceComponentVersion(@NotNull AppComponentDescriptor descriptor) {
        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (latestCompatibleVersion != null) {
            return fixCubaVersionVar(latestCompatibleVersion);
        }
        return null;
    }

    public ArtifactVersion fixCubaVersionVar(ArtifactVersion version) {
        // A version given as the CUBA version variable resolves to the project's platform version
        if (version.isCubaVersionVar()) {
            return new ArtifactVersion(currPlatformVersion().myValue);
        }

        return version;
    }

    /**
     * Read from the project on every call, not cached.
     */
    @NotNull
    public PlatformVersion currPlatformVersion() {
        return StudioProjectKt.getVersion(studioProject);
    }

    public ArtifactVersion getLatestCompatibleVersion(MarketplaceAppComponentDescriptor componentDescriptor) {
        return AppComponentUtils.getLatestCompatibleVersion(componentDescriptor, currPlatformVersion());
    }

    /**
     * Always returns a new list, so callers may change it. With a filter, only descriptors that
     * have a version compatible with it are kept.
     */
    public List<MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponents(@Nullable PlatformVersion versionFilter) {
        List<MarketplaceAppComponentDescriptor> descriptors = new ArrayList<>(availableMarketplaceComponents);

        if (versionFilter != null) {
            descriptors = descriptors.stream()
                    .filter(it -> AppComponentUtils.hasCompatibleVersion(it, versionFilter))
                    .collect(Collectors.toList());
        }

        return descriptors;
    }

    public List<MarketplaceGroupDescriptor> getGroupDescriptors() {
        return marketplaceViewDescriptor.getGroupDescriptors();
    }

    @Override
    public void dispose() {
    }

    /**
     * The first read caches the project's flag, so later changes to the project are not seen here
     * until the dialog's own choice is written back.
     */
    @Override
    public boolean isUseMavenLocal() {
        if (useMavenLocal == null) {
            useMavenLocal = studioProject.isMavenLocal();
        }
        return useMavenLocal;
    }

    @Override
    public void setUseMavenLocal(boolean useMavenLocal) {
        this.useMavenLocal = useMavenLocal;
    }

    @Nullable
    public MarketplaceProfile getMarketplaceProfile() {
        return marketplaceProfile;
    }

    @Nullable
    public BasicSubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }
}
