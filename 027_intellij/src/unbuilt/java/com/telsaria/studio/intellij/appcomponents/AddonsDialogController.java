/*
 * Holds the pending add-on changes of a dialog for one IDE project and commits them to its
 * StudioProject. It loads marketplace add-on descriptors, the marketplace view and the account's
 * profile and subscription. It records install, update and uninstall requests in maps keyed by
 * descriptor, and mirrors each request into an AppComponentsModel. State queries combine those
 * maps with the base projects already in the project. applyChanges writes installs, then
 * uninstalls, then updates into the project's own base projects, adds repositories as needed, and
 * posts a change event. Descriptor matching, search and update checks all read the loaded
 * descriptor list, so a reload should come first.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfileKt;
import com.telsaria.studio.intellij.account.events.LoginEventListener;
import com.telsaria.studio.intellij.account.service.AccountService;
import com.telsaria.studio.intellij.account.util.StoreApiUtils;
import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceGroupDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion;
import com.telsaria.studio.intellij.appcomponents.util.MarketplaceAddonsSearch;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentState;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsModel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.SystemIndependent;

/**
 * Implements Disposable so that whoever owns the dialog can end the login subscription together
 * with the dialog.
 */
public class AddonsDialogController implements Disposable {

    private static final Logger logger = Logger.getInstance(AddonsDialogController.class);

    public final Project project;
    public final StudioProject studioProject;

    /**
     * Both collaborators are application-wide instances taken once in the constructor and reused
     * for every reload.
     */
    private final MarketplaceDescriptorsProvider descriptorsProvider;
    private final AccountService accountService;

    /**
     * Volatile because the login listener rewrites this from a pooled thread while getters may
     * read it from the UI thread.
     */
    @Nullable
    private volatile MarketplaceProfile marketplaceProfile;
    @Nullable
    private volatile BasicSubscriptionInfo subscriptionInfo;

    /**
     * Never null: it starts empty and is reset to an empty list when loading fails.
     * reloadAddonDescriptorsIfNeeded treats an empty list as "not loaded yet".
     */
    @NotNull
    private volatile List<MarketplaceAppComponentDescriptor> availableMarketplaceComponents;
    /**
     * Starts as the EMPTY placeholder and falls back to it on a failed request, so searches and
     * group lookups always have a view to read.
     */
    @NotNull
    private volatile MarketplaceViewDescriptor marketplaceViewDescriptor;

    /**
     * Built with this controller as its source, and posted at the end of applyChanges through
     * postIfChanged.
     */
    private final ProjectChangeEvent projectChangeEvent;
    private final MessageBusConnection loginConnection;
    /**
     * Lazily built on the first call to getInstalledComponentsMap and kept afterwards. Later
     * descriptor reloads or applied changes do not rebuild it.
     */
    private Map<String, AppComponentDescriptor> myInstalledComponentsMap;

    /**
     * Pending installs, keyed by descriptor, so the descriptor's equality decides what counts as a
     * duplicate. A second request for the same descriptor replaces the stored version.
     */
    private Map<AppComponentDescriptor, ArtifactVersion> componentsToInstall;
    private Map<AppComponentDescriptor, ArtifactVersion> componentsToUpdate;
    /**
     * Stores the installed BaseProject found when uninstall was requested, and that exact instance
     * is removed on commit.
     */
    private Map<AppComponentDescriptor, BaseProject> componentsToUninstall;
    /**
     * Only installs that came with an explicit repository have an entry here. Reverting the
     * install drops it.
     */
    private Map<AppComponentDescriptor, MavenRepo> reposToInstall;

    public final AppComponentsModel appComponentsModel;
    /**
     * Null when the project has no base path or the path cannot be built.
     */
    @Nullable
    public final Path defaultLocalRepoPath;
    /**
     * Read by the login listener; while true, login events are ignored.
     */
    public boolean closed;

    /**
     * The pending maps and the model are created before the login subscription, because the
     * listener calls the model. studioProject must be resolved before the change event that wraps
     * it is built.
     */
    public AddonsDialogController(@NotNull Project project) {
        this.closed = false;
        this.descriptorsProvider = MarketplaceDescriptorsProvider.getInstance();
        this.accountService = AccountService.getInstance();

        this.marketplaceProfile = null;
        this.subscriptionInfo = null;
        this.availableMarketplaceComponents = Collections.emptyList();
        this.marketplaceViewDescriptor = MarketplaceViewDescriptor.EMPTY;

        this.componentsToInstall = new HashMap<>();
        this.componentsToUninstall = new HashMap<>();
        this.componentsToUpdate = new HashMap<>();
        this.reposToInstall = new HashMap<>();
        this.appComponentsModel = new AppComponentsModel();

        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.projectChangeEvent = new ProjectChangeEvent(studioProject, this);
        this.defaultLocalRepoPath = createDefaultLocalRepoPath();

        // The connection is tied to the project and is also disconnected when this controller is
        // disposed. The closed flag is what makes late events do nothing.
        this.loginConnection = AccountService.getInstance()
                .getMessageBus()
                .connect(project);
        // On each login event the profile reload runs on a pooled thread rather than the
        // delivering thread. The grid update is then passed to invokeLater, because Swing models
        // must be changed on the event dispatch thread.
        this.loginConnection.subscribe(LoginEventListener.Companion.getCUBA_LOGIN_TOPIC(), (LoginEventListener) loginEvent -> {
                    if (closed) {
                        return;
                    }
                    ApplicationManager.getApplication().executeOnPooledThread(() -> {

                        reloadMarketplaceProfileAndSubscriptionInfo();

                        ApplicationManager.getApplication().invokeLater(appComponentsModel::updateGridButtons);

                    });
                });
    }


    @Nullable
    private Path createDefaultLocalRepoPath() {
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
     * Runs the three loads synchronously on the calling thread, then the callback. Descriptor and
     * view failures are turned into empty values, so the callback still runs after them. An
     * exception from the profile reload propagates and skips the callback.
     */
    public void reloadMarketplaceData(@Nullable Runnable callback) {

        reloadAddonDescriptors();

        reloadViewDescriptor();

        reloadMarketplaceProfileAndSubscriptionInfo();

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * fixDescriptorsIfNeeded calls currPlatformVersion, which throws when the project has no
     * platform version. Because that call is inside this try, such a failure also leaves an empty
     * list.
     */
    private void reloadAddonDescriptors() {
        try {
            List<MarketplaceAppComponentDescriptor> appComponentDescriptors = descriptorsProvider.requestAppComponents();
            this.availableMarketplaceComponents = fixDescriptorsIfNeeded(appComponentDescriptors);
        } catch (Exception e) {
            logger.error("Cant get marketplace descriptors", e);
            this.availableMarketplaceComponents = Collections.emptyList();
        }
    }

    private void reloadViewDescriptor() {
        try {
            this.marketplaceViewDescriptor = descriptorsProvider.requestView();
        } catch (Exception e) {
            logger.error("Cant get marketplace view descriptor", e);
            this.marketplaceViewDescriptor = MarketplaceViewDescriptor.EMPTY;
        }
    }

    /**
     * A present profile supplies the subscription directly. Without a profile, the store is asked
     * only when the shown condition is non-null; otherwise subscriptionInfo keeps its earlier
     * value. The profile field is written last, so a reader can briefly see the new subscription
     * next to the old profile.
     */
    private void reloadMarketplaceProfileAndSubscriptionInfo() {

        MarketplaceProfile marketplaceProfile = this.accountService.getMarketplaceProfile();

        if (marketplaceProfile != null) {
            this.subscriptionInfo = MarketplaceProfileKt.findCurrentSubscription(marketplaceProfile);
        } else if (StudioManager.a().f() != null) {
            // no marketplace profile: ask the store for the current subscription
            this.subscriptionInfo = StoreApiUtils.getCurrentSubscriptionBasicInfo();
        }

        this.marketplaceProfile = marketplaceProfile;
    }

    /**
     * Loads descriptors only when none are held. The callback sits in finally, so it runs even
     * when the reload throws.
     */
    public void reloadAddonDescriptorsIfNeeded(@Nullable Runnable callback) {
        try {
            if (CollectionUtils.isEmpty(availableMarketplaceComponents)) {
                reloadAddonDescriptors();
            }
        } finally {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Projects on platform version 6 get their descriptors passed through the version-6 fixer. All
     * other versions get the list unchanged.
     */
    private List<MarketplaceAppComponentDescriptor> fixDescriptorsIfNeeded(List<MarketplaceAppComponentDescriptor> addonDescriptors) {
        if (currPlatformVersion().isCuba6()) {
            return new Cuba6PlatformAddonsFixer().fix(addonDescriptors);
        }
        return addonDescriptors;
    }

    /**
     * Each installed custom component maps to its marketplace descriptor when one matches,
     * otherwise to a custom descriptor, keyed by id. Collectors.toMap throws IllegalStateException
     * if two installed components produce the same id.
     */
    @NotNull
    public Map<String, AppComponentDescriptor> getInstalledComponentsMap() {
        if (this.myInstalledComponentsMap == null) {
            Map<String, AppComponentDescriptor> collect = AppComponentUtils.getCustomAppComponents(studioProject)
                    .stream()
                    .map(this::findOrCreateComponentDescriptor)
                    .collect(Collectors.toMap(AppComponentDescriptor::getId, d -> d));
            this.myInstalledComponentsMap = collect;
        }
        return this.myInstalledComponentsMap;
    }

    /**
     * When no version is compatible with the current platform, nothing is queued and the model is
     * not touched.
     */
    public void updateComponentToLatestVersion(AppComponentDescriptor descriptor) {
        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (latestCompatibleVersion == null) {
            return;
        }
        updateComponentVersion(descriptor, latestCompatibleVersion);
    }

    /**
     * put replaces any version queued earlier for the same descriptor, so the last request wins.
     */
    private void updateComponentVersion(AppComponentDescriptor descriptor, ArtifactVersion version) {
        componentsToUpdate.put(descriptor, version);
        appComponentsModel.update(descriptor);
    }

    private void addAppComponentToInstall(@NotNull AppComponentDescriptor descriptor,
                                          @NotNull ArtifactVersion version) {
        addAppComponentToInstall(descriptor, version, null);
    }

    /**
     * A null repo leaves any repository recorded earlier for this descriptor in place.
     */
    public void addAppComponentToInstall(@NotNull AppComponentDescriptor descriptor,
                                         @NotNull ArtifactVersion version,
                                         @Nullable MavenRepo repo) {

        componentsToInstall.put(descriptor, version);
        appComponentsModel.install(descriptor);

        if (repo != null) {
            reposToInstall.put(descriptor, repo);
        }
    }

    /**
     * Prefers the marketplace descriptor matched to the base project and falls back to a custom
     * descriptor. A project without a version is rejected before any state changes.
     */
    public void addAppComponentToInstall(@NotNull BaseProject project) {
        MarketplaceAppComponentDescriptor descriptor = findMarketplaceDescriptor(project);
        ArtifactVersion version = ArtifactVersion.ofBaseProject(project);

        if (version == null) {
            throw new IllegalArgumentException("Artifact has no version");
        }

        if (descriptor != null) {
            addAppComponentToInstall(descriptor, version);
        } else {
            addAppComponentToInstall(AppComponentUtils.createCustomAppComponentDescriptor(project), version);
        }
    }

    /**
     * The descriptor must already be installed; this is checked only by the assert, so only when
     * assertions are enabled. The cast requires an AbstractAppComponentDescriptor; any other
     * descriptor type raises ClassCastException.
     */
    public void addComponentToUninstall(AppComponentDescriptor descriptor) {
        BaseProject project = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);

        assert project != null;

        componentsToUninstall.put(descriptor, project);

        ((AbstractAppComponentDescriptor) descriptor).setDeleted(true);

        appComponentsModel.uninstall(descriptor);
    }

    @NotNull
    private AppComponentDescriptor findOrCreateComponentDescriptor(@NotNull BaseProject componentProject) {
        MarketplaceAppComponentDescriptor descriptor = findMarketplaceDescriptor(componentProject);
        AppComponentDescriptor result = descriptor != null ?
                descriptor : AppComponentUtils.createCustomAppComponentDescriptor(componentProject);

        return result;
    }


    /**
     * An update replaces the installed base project: the old one is removed and a new one is built
     * for the new version and appended, so the component moves to the end of the list.
     */
    private void updateComponent(AppComponentDescriptor descriptor, ArtifactVersion version) {
        BaseProject componentToRemove = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        assert componentToRemove != null;
        studioProject.getOwnBaseProjects().remove(componentToRemove);

        studioProject.getOwnBaseProjects()
                .add(AppComponentUtils.createBaseProject(project, descriptor, version));
    }

    /**
     * Besides dropping the pending entry, this clears the deleted flag set by
     * addComponentToUninstall.
     */
    public void revertUninstallAppComponent(@NotNull AppComponentDescriptor descriptor) {
        componentsToUninstall.remove(descriptor);
        ((AbstractAppComponentDescriptor) descriptor).setDeleted(false);
        appComponentsModel.revertUninstall(descriptor);
    }

    /**
     * Also discards any repository recorded with the install, so a reverted install adds no
     * repository on apply.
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
     * Unlike updateComponentToLatestVersion, a missing compatible version is an error here rather
     * than a silent no-op.
     */
    public void installMarketplaceAppComponent(@NotNull AppComponentDescriptor descriptor) {
        assert AppComponentUtils.isMarketplace(descriptor);

        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (latestCompatibleVersion == null) {
            throw new IllegalStateException("Latest compatible version is not found");
        }

        addAppComponentToInstall(descriptor, latestCompatibleVersion);
    }

    /**
     * Builds a base project for each pending install from its queued version. The HashMap gives no
     * defined order for the added projects.
     */
    private void commitPendingToInstallComponents() {
        componentsToInstall
                .keySet()
                .stream()
                .map(descriptor -> AppComponentUtils.createBaseProject(project, descriptor, componentsToInstall.get(descriptor)))
                .forEach(studioProject::addOwnBaseProject);
    }

    /**
     * Removes the BaseProject instances captured when uninstall was requested, not fresh lookups.
     */
    private void commitPendingToRemoveComponents() {
        componentsToUninstall
                .values()
                .forEach(studioProject.getOwnBaseProjects()::remove);
    }

    /**
     * Each pending update goes through updateComponent, which requires the component to still be
     * installed. Updates run after removals in applyChanges.
     */
    private void commitUpdatedComponents() {
        componentsToUpdate
                .keySet()
                .forEach(desc -> updateComponent(desc, componentsToUpdate.get(desc)));
    }

    /**
     * Pending states take precedence in a fixed order: install, then uninstall, then update. Only
     * a descriptor with no pending change falls through to installed or not installed.
     */
    public AppComponentState getAppComponentState(AppComponentDescriptor appComponent) {
        if (isPendingForInstall(appComponent)) {
            return AppComponentState.PENDING_FOR_INSTALL;
        }
        if (isPendingForUninstall(appComponent)) {
            return AppComponentState.PENDING_FOR_UNINSTALL;
        }
        if (isPendingForUpdate(appComponent)) {
            return AppComponentState.PENDING_FOR_UPDATE;
        }

        return isInstalledComponent(appComponent) ?
                    AppComponentState.INSTALLED : AppComponentState.NON_INSTALLED;

    }

    public boolean isPendingForInstall(@NotNull AppComponentDescriptor appComponent) {

        return componentsToInstall.containsKey(appComponent);
    }

    public boolean isPendingForUpdate(@NotNull AppComponentDescriptor appComponent) {
        return componentsToUpdate.containsKey(appComponent);
    }

    public boolean isPendingForUninstall(@NotNull AppComponentDescriptor appComponent) {
        return componentsToUninstall.containsKey(appComponent);
    }

    public boolean isPendingForInstallOrUpdate(@NotNull AppComponentDescriptor appComponent) {
        return isPendingForInstall(appComponent) || isPendingForUpdate(appComponent);
    }

    /**
     * Checks the project's current base projects, not the pending maps, so the answer only changes
     * once applyChanges commits.
     */
    public boolean isInstalledComponent(@NotNull AppComponentDescriptor appComponent) {
        return AppComponentUtils.findInstalledBaseProject(studioProject, appComponent) != null;
    }

    @Nullable
    public ArtifactVersion getPendingForInstallComponentVersion(@NotNull AppComponentDescriptor appComponentDescriptor) {
        return componentsToInstall.get(appComponentDescriptor);
    }

    @Nullable
    public ArtifactVersion getPendingForUpdateComponentVersion(@NotNull AppComponentDescriptor appComponentDescriptor) {
        return componentsToUpdate.get(appComponentDescriptor);
    }


    /**
     * A null version means no filtering. Ids become keys, and Collectors.toMap throws if two
     * descriptors share an id.
     */
    @NotNull
    public Map<String, MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponentsMap(@Nullable PlatformVersion compatibleWithCubaVersion) {
        return getAvailableMarketplaceComponents(compatibleWithCubaVersion)
                .stream()
                .collect(Collectors.toMap(AbstractAppComponentDescriptor::getId, c -> c));
    }

    /**
     * Commits happen in a fixed order: installs, uninstalls, updates. The commercial check and the
     * repository step then read the pending maps, which are still filled at that point. The change
     * event is posted last.
     */
    public void applyChanges() {
        commitPendingToInstallComponents();
        commitPendingToRemoveComponents();
        commitUpdatedComponents();

        if (isInstallingCommercialAddon()) {
            addPremiumRepo();
        }

        if (!reposToInstall.isEmpty()) {
            addAdditionalRepos(reposToInstall.values());
        }

        projectChangeEvent.postIfChanged(project);
    }

    private boolean isInstallingCommercialAddon() {
        return getComponentsToInstall().stream().anyMatch(AppComponentUtils::isCommercial);
    }

    /**
     * Subscription credentials go into gradle.properties only when they exist and either none are
     * set anywhere or gradle.properties lacks them. The premium repository itself is added in a
     * write command either way.
     */
    private void addPremiumRepo() {
        PremiumRepoSettingsManager repoSettingsManager = PremiumRepoSettingsManager.getInstance();

        // taking credentials of the current subscription if they exist
        PremiumRepoSettingsManager.RepoCredentials subscriptionCredentials = repoSettingsManager.getSubscriptionCredentials();
        if (subscriptionCredentials != null) {

            // if no credentials are set or gradle.properties lacks the subscription ones, write them there
            if (!repoSettingsManager.hasCredentialsAnywhere()
                    || !repoSettingsManager.hasCredentialsInGradleProperties(subscriptionCredentials)) {

                repoSettingsManager.putCredentialsToGradleProperties(subscriptionCredentials);
            }
        }

        WriteCommandAction.runWriteCommandAction(project,
                (Runnable) () -> ProjectWriter.getInstance(project)
                        .addPremiumRepository()
        );
    }

    /**
     * distinct relies on MavenRepo equality, so a repository shared by several add-ons is handled
     * once. A custom local repo adds its path as a repository, the system local repo switches the
     * project's maven-local flag, and other repo types are skipped.
     */
    private void addAdditionalRepos(Collection<MavenRepo> reposToInstall) {
        WriteCommandAction.runWriteCommandAction(project,
                () -> reposToInstall.stream()
                        .distinct()
                        .forEach(repo -> {
                            if (repo instanceof CustomMavenLocalRepo) {
                                ProjectWriter.getInstance(project)
                                        .addLocalRepository(((CustomMavenLocalRepo) repo).getPath());
                            } else if (repo instanceof SystemMavenLocalRepo) {
                                studioProject.setMavenLocal(true);
                            }
                        })
        );
    }

    /**
     * reposToInstall is not checked, since entries there only come with an install that is already
     * counted.
     */
    public boolean hasChanges() {
        return !componentsToInstall.isEmpty()
                || !componentsToUninstall.isEmpty()
                || !componentsToUpdate.isEmpty();
    }

    /**
     * Only installed custom components that match a loaded marketplace descriptor are included, so
     * nothing is returned before descriptors are loaded.
     */
    @NotNull
    private Map<BaseProject, AppComponentDescriptor> getInstalledMarketplaceComponents() {
        Map<BaseProject, AppComponentDescriptor> installedDescriptorMap = new HashMap<>();

        List<BaseProject> customAppComponents = AppComponentUtils.getCustomAppComponents(studioProject);

        for (BaseProject appComponentProject : customAppComponents) {
            MarketplaceAppComponentDescriptor desc = findMarketplaceDescriptor(appComponentProject);
            if (desc != null) {
                installedDescriptorMap.put(appComponentProject, desc);
            }
        }

        return installedDescriptorMap;
    }

    /**
     * Results are collected into a set, so installed components that map to the same descriptor
     * appear once.
     */
    @NotNull
    public Set<AppComponentDescriptor> getUpdatableComponents() {
        return getInstalledMarketplaceComponents().entrySet()
                .stream()
                .filter(entry -> AppComponentUtils.isOutdatedComponentVersion(entry.getKey(), entry.getValue(), currPlatformVersion()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
    }

    /**
     * Rebuilds an id map over all loaded descriptors on every call, with no platform filter.
     */
    @Nullable
    private MarketplaceAppComponentDescriptor findMarketplaceDescriptor(@NotNull BaseProject baseProject) {
        return AppComponentUtils.findDescriptor(getAvailableMarketplaceComponentsMap(null).values(), baseProject);
    }

    @NotNull
    public List<String> searchDescriptors(String query) {
        return searchDescriptors(null, query, 0);
    }

    /**
     * A limit of zero or less means no limit. For example, a limit of 5 returns at most the first
     * five ids in the order processQuery produced them.
     */
    @NotNull
    public List<String> searchDescriptors(PlatformVersion compatibleWithCubaVersion, String query, int limit) {
        return new MarketplaceAddonsSearch(getAvailableMarketplaceComponents(compatibleWithCubaVersion), marketplaceViewDescriptor.getCategoryDescriptors())
                .processQuery(query)
                .stream()
                .map(AbstractAppComponentDescriptor::getId)
                .limit(limit > 0 ? limit : Integer.MAX_VALUE)
                .collect(Collectors.toList());
    }

    /**
     * Only an installed marketplace component can have an error: one whose installed base project
     * is incompatible with the current platform version.
     */
    public boolean hasErrors(@NotNull AppComponentDescriptor appComponentDescriptor) {
        BaseProject installedBaseProject = AppComponentUtils.findInstalledBaseProject(studioProject, appComponentDescriptor);
        if (installedBaseProject != null) {
            if (appComponentDescriptor instanceof MarketplaceAppComponentDescriptor) {
                return AppComponentUtils.isIncompatible(installedBaseProject, (MarketplaceAppComponentDescriptor) appComponentDescriptor, currPlatformVersion());
            }
            return false;
        }
        return false;
    }

    /**
     * Custom components never report updates, because only marketplace descriptors carry newer
     * versions.
     */
    public boolean hasUpdates(@NotNull AppComponentDescriptor appComponentDescriptor) {
        BaseProject installedBaseProject = AppComponentUtils.findInstalledBaseProject(studioProject, appComponentDescriptor);
        if (installedBaseProject != null && appComponentDescriptor instanceof MarketplaceAppComponentDescriptor) {
            return AppComponentUtils.isOutdatedComponentVersion(installedBaseProject, appComponentDescriptor, currPlatformVersion());
        }
        return false;
    }

    /**
     * Unlike hasUpdates, the component must be installed; this is checked only by the assert.
     */
    public boolean isOutdatedComponent(@NotNull AppComponentDescriptor appComponentDescriptor) {

        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, appComponentDescriptor);
        assert baseProject != null;
        return AppComponentUtils.isOutdatedComponentVersion(baseProject, appComponentDescriptor, currPlatformVersion());
    }

    /**
     * Meant to be called only when hasErrors returned true; for any other component it throws
     * IllegalStateException.
     */
    @NotNull
    public String getErrorMessage(@NotNull AppComponentDescriptor appComponentDescriptor) {

        BaseProject installedBaseProject = AppComponentUtils.findInstalledBaseProject(studioProject, appComponentDescriptor);
        assert installedBaseProject != null;

        if (appComponentDescriptor instanceof MarketplaceAppComponentDescriptor) {
            if (AppComponentUtils.isIncompatible(installedBaseProject, (MarketplaceAppComponentDescriptor) appComponentDescriptor, currPlatformVersion())) {
                return String.format("Incompatible with current %s CUBA version", currPlatformVersion());
            }
        }

        throw new IllegalStateException(String.format("Requesting error message for non-error '%s' component", appComponentDescriptor.getName()));
    }

    /**
     * Returns the live key set of the pending map, so later changes show through, and removing
     * from the set removes the pending entry.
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
     * The installed version string is wrapped, and a platform-version variable is replaced by the
     * project's actual platform version. Without an installed project or version, the result is
     * null.
     */
    @Nullable
    public ArtifactVersion getInstalledAppComponentVersion(AppComponentDescriptor descriptor) {
        BaseProject installedProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        ArtifactVersion version = null;
        if (installedProject != null && installedProject.getVersion() != null) {
            version = fixCubaVersionVar(new ArtifactVersion(installedProject.getVersion()));
        }

        return version;
    }

    @Nullable
    public ArtifactVersion getComponentToInstallVersion(AppComponentDescriptor descriptor) {
        return componentsToInstall.get(descriptor);
    }

    @Nullable
    public ArtifactVersion getComponentToUpdateVersion(AppComponentDescriptor descriptor) {
        return componentsToUpdate.get(descriptor);
    }

    @Nullable
    public ArtifactVersion getMarketplaceComponentVersion(@NotNull AppComponentDescriptor descriptor) {
        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
        if (latestCompatibleVersion == null) {
            return null;
        }
        return fixCubaVersionVar(latestCompatibleVersion);
    }

    /**
     * For example, when the artifact's version is the platform-version variable and the project's
     * platform version is 7.2.1, a new ArtifactVersion of 7.2.1 is returned. Any other version
     * comes back unchanged.
     */
    public ArtifactVersion fixCubaVersionVar(ArtifactVersion artifactVersion) {
        if (artifactVersion.isCubaVersionVar()) {
            return new ArtifactVersion(currPlatformVersion().myValue);
        }
        return artifactVersion;
    }

    /**
     * Throws when the project reports no platform version. Every method that resolves
     * compatibility or versions depends on this and fails the same way.
     */
    @NotNull
    public PlatformVersion currPlatformVersion() {
        return Optional.ofNullable(studioProject.getPlatformVersion())
                .map(PlatformVersion::new)
                .orElseThrow(() -> new IllegalStateException("Could not get current platform version"));
    }

    public ArtifactVersion getLatestCompatibleVersion(MarketplaceAppComponentDescriptor descriptor) {
        return AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());
    }

    /**
     * Always returns a new list, so callers cannot change the loaded descriptors. A non-null
     * version keeps only descriptors that have a compatible version for it.
     */
    public List<MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponents(@Nullable PlatformVersion compatibleWithCubaVersion) {
        List<MarketplaceAppComponentDescriptor> result = new ArrayList<>(availableMarketplaceComponents);
        if (compatibleWithCubaVersion != null) {
            result = result.stream()
                    .filter(appComp -> AppComponentUtils.hasCompatibleVersion(appComp, compatibleWithCubaVersion))
                    .collect(Collectors.toList());
        }

        return result;
    }

    /**
     * Comes from the view loaded last; with the EMPTY placeholder this is whatever that
     * placeholder provides.
     */
    public List<MarketplaceGroupDescriptor> getGroupDescriptors() {
        return marketplaceViewDescriptor.getGroupDescriptors();
    }

    /**
     * The login subscription is bound to the project and is disconnected here. The closed flag
     * is what stops that listener.
     */
    @Override
    public void dispose() {
        loginConnection.disconnect();
    }

    /**
     * Null until a reload finds a profile, and rewritten on every login event.
     */
    @Nullable
    public MarketplaceProfile getMarketplaceProfile() {
        return marketplaceProfile;
    }

    @Nullable
    public BasicSubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }
}
