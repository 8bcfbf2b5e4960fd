/*
 * Stages add-on (app component) install, update and uninstall choices for one project in three
 * pending maps, and mirrors each change into a UI model. The project's own base-project list is
 * rewritten only when applyChanges runs. Installed base projects are matched against the
 * marketplace catalog given at construction, and a custom descriptor is built when no catalog
 * entry matches. Most state, version, error and update queries find the installed base project
 * through AppComponentUtils and compare it with the current platform version. The project must
 * report a platform version, or those queries throw IllegalStateException.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.ProjectWriter;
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
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * applyChanges reads the pending maps but never clears them, so the same instance still reports
 * hasChanges as true afterwards and still lists the same components.
 */
public class AppComponentsManager {

    public static final String CUBA_MARKETPLACE_URI = "https://addons.example/marketplace/";

    public final Project project;
    public final StudioProject studioProject;
    private final ProjectChangeEvent projectChangeEvent;

    /**
     * Built lazily on first call to getInstalledComponentsMap and never reset, so it reflects the
     * base projects present at that moment.
     */
    private Map<String, AppComponentDescriptor> myInstalledComponentsMap;

    private final @NotNull List<MarketplaceAppComponentDescriptor> availableMarketplaceComponents;
    private final @NotNull MarketplaceViewDescriptor marketplaceViewDescriptor;
    /**
     * Keyed by descriptor, so lookups depend on the descriptor's equals and hashCode; the value is
     * the version chosen for installation.
     */
    private Map<AppComponentDescriptor, ArtifactVersion> componentsToInstall = new HashMap<>();
    private Map<AppComponentDescriptor, ArtifactVersion> componentsToUpdate = new HashMap<>();
    /**
     * Holds the installed base project captured when the removal was queued, so committing removes
     * that exact object instead of searching again.
     */
    private Map<AppComponentDescriptor, BaseProject> componentsToUninstall = new HashMap<>();

    /**
     * Every queue and revert method below updates this model as well, keeping the UI in step with
     * the pending maps.
     */
    public final AppComponentsModel appComponentsModel = new AppComponentsModel();

    public AppComponentsManager(@NotNull Project project,
                                @Nullable List<MarketplaceAppComponentDescriptor> availableMarketplaceComponents,
                                @Nullable MarketplaceViewDescriptor marketplaceViewDescriptor) {
        this.project = project;

        // Must be assigned before the catalog handling below, because currPlatformVersion reads
        // studioProject.
        studioProject = StudioProject.getInstance(project);

        // A null catalog becomes an empty list, so findMarketplaceDescriptor then returns null and
        // every installed component gets a custom descriptor.
        if (availableMarketplaceComponents == null) {
            availableMarketplaceComponents = Collections.emptyList();
        } else if (currPlatformVersion().isCuba6()) {
            //workaround for CUBA 6
            availableMarketplaceComponents = new Cuba6PlatformAddonsFixer()
                    .fix(availableMarketplaceComponents);
        }

        this.availableMarketplaceComponents = availableMarketplaceComponents;
        // Falls back to the EMPTY view so getGroupDescriptors and searchDescriptors never have to
        // handle null.
        this.marketplaceViewDescriptor = marketplaceViewDescriptor != null ? marketplaceViewDescriptor : MarketplaceViewDescriptor.EMPTY;

        projectChangeEvent = new ProjectChangeEvent(studioProject, this);
    }

    @NotNull
    public Map<String, AppComponentDescriptor> getInstalledComponentsMap() {
        if (myInstalledComponentsMap == null) {
            // Collectors.toMap throws IllegalStateException on duplicate keys, so two installed
            // base projects that resolve to the same descriptor id make this call fail.
            myInstalledComponentsMap = AppComponentUtils.getCustomAppComponents(studioProject).stream()
                    .map(this::findOrCreateComponentDescriptor)
                    .collect(Collectors.toMap(AppComponentDescriptor::getId, it -> it));
        }
        return myInstalledComponentsMap;
    }

    public void updateComponentToLatestVersion(AppComponentDescriptor componentDescriptor) {
        // Resolves against the current platform version, so it throws when the project has no
        // platform version.
        ArtifactVersion latestVersion = AppComponentUtils.getLatestCompatibleVersion(componentDescriptor, currPlatformVersion());
        updateComponentVersion(componentDescriptor, latestVersion);
    }

    private void updateComponentVersion(AppComponentDescriptor componentDescriptor, ArtifactVersion version) {
        // A later call for the same descriptor replaces the version queued earlier.
        componentsToUpdate.put(componentDescriptor, version);
        appComponentsModel.update(componentDescriptor);
    }

    private void addAppComponentToInstall(AppComponentDescriptor descriptor, ArtifactVersion version) {
        componentsToInstall.put(descriptor, version);
        appComponentsModel.install(descriptor);
    }

    public void addAppComponentToInstall(@NotNull BaseProject baseProject) {
        // A catalog descriptor is preferred, so the queued key is the catalog object that
        // getAvailableMarketplaceComponents returns rather than a new custom one.
        MarketplaceAppComponentDescriptor marketplaceDescriptor = findMarketplaceDescriptor(baseProject);
        // The version comes from the given base project itself, not from the catalog's latest
        // compatible version.
        ArtifactVersion version = ArtifactVersion.ofBaseProject(baseProject);
        if (marketplaceDescriptor != null) {
            addAppComponentToInstall(marketplaceDescriptor, version);
        } else {
            AppComponentDescriptor descriptor = AppComponentUtils.createCustomAppComponentDescriptor(baseProject);
            addAppComponentToInstall(descriptor, version);
        }
    }

    public void addComponentToUninstall(AppComponentDescriptor descriptor) {
        // Precondition: the descriptor must be installed; the assert is checked only when
        // assertions are enabled.
        BaseProject installedBaseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        assert installedBaseProject != null;
        componentsToUninstall.put(descriptor, installedBaseProject);
        ((AbstractAppComponentDescriptor) descriptor).setDeleted(true);
        appComponentsModel.uninstall(descriptor);
    }

    @NotNull
    private AppComponentDescriptor findOrCreateComponentDescriptor(@NotNull BaseProject componentProject) {
        MarketplaceAppComponentDescriptor marketplaceDescriptor = findMarketplaceDescriptor(componentProject);

        AppComponentDescriptor result = marketplaceDescriptor != null ?
                marketplaceDescriptor :
                AppComponentUtils.createCustomAppComponentDescriptor(componentProject);
        return result;
    }

    /**
     * Runs at commit time and looks up the installed base project then, not when the update was
     * queued.
     */
    private void updateComponent(AppComponentDescriptor descriptor, ArtifactVersion toUpdateVersion) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        assert baseProject != null;
        // The old entry is removed before a new base project for the target version is added, so
        // the project holds exactly one entry for the component.
        studioProject.getOwnBaseProjects().remove(baseProject);
        studioProject.getOwnBaseProjects().add(AppComponentUtils.createBaseProject(project, descriptor, toUpdateVersion));
    }

    public void revertUninstallAppComponent(@NotNull AppComponentDescriptor componentDescriptor) {
        // Removing a descriptor that is not pending leaves the map unchanged; the model is
        // notified either way.
        componentsToUninstall.remove(componentDescriptor);
        appComponentsModel.revertUninstall(componentDescriptor);
    }

    public void revertInstallAppComponent(@NotNull AppComponentDescriptor componentDescriptor) {
        componentsToInstall.remove(componentDescriptor);
        appComponentsModel.revertInstall(componentDescriptor);
    }

    public void revertUpdateAppComponent(@NotNull AppComponentDescriptor componentDescriptor) {
        componentsToUpdate.remove(componentDescriptor);
        appComponentsModel.revertUpdate(componentDescriptor);
    }

    public void installMarketplaceAppComponent(@NotNull AppComponentDescriptor descriptor) {
        // Only catalog descriptors are expected here, since the version is picked from the
        // catalog's latest version compatible with the current platform.
        assert AppComponentUtils.isMarketplace(descriptor);
        ArtifactVersion latestVersion = AppComponentUtils.getLatestCompatibleVersion(descriptor, currPlatformVersion());

        addAppComponentToInstall(descriptor, latestVersion);
    }

    private void commitPendingToInstallComponents() {
        // Each pending install becomes a new base project built with its queued version and is
        // added to the studio project.
        componentsToInstall.keySet().stream()
                .map(e -> AppComponentUtils.createBaseProject(project, e, componentsToInstall.get(e)))
                .forEach(studioProject::addOwnBaseProject);
    }

    private void commitPendingToRemoveComponents() {
        // Removes the base project objects captured in addComponentToUninstall.
        componentsToUninstall.values().forEach(studioProject.getOwnBaseProjects()::remove);
    }

    private void commitUpdatedComponents() {
        componentsToUpdate.keySet().forEach(d -> updateComponent(d, componentsToUpdate.get(d)));
    }

    /**
     * Pending states take precedence in this order: install, uninstall, update, then installed or
     * not. For example, a descriptor queued for both install and update reports
     * PENDING_FOR_INSTALL.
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
        return isInstalledComponent(descriptor) ?
                AppComponentState.INSTALLED
                : AppComponentState.NON_INSTALLED;
    }

    public boolean isPendingForInstall(@NotNull AppComponentDescriptor appComponentDescriptor) {
        return componentsToInstall.containsKey(appComponentDescriptor);
    }

    public boolean isPendingForUpdate(@NotNull AppComponentDescriptor appComponentDescriptor) {
        return componentsToUpdate.containsKey(appComponentDescriptor);
    }

    public boolean isPendingForUninstall(@NotNull AppComponentDescriptor componentDescriptor) {
        return componentsToUninstall.containsKey(componentDescriptor);
    }

    public boolean isPendingForInstallOrUpdate(@NotNull AppComponentDescriptor componentDescriptor) {
        return isPendingForInstall(componentDescriptor) ||
                isPendingForUpdate(componentDescriptor);
    }

    public boolean isInstalledComponent(@NotNull AppComponentDescriptor descriptor) {
        return AppComponentUtils.findInstalledBaseProject(studioProject, descriptor) != null;
    }

    @Nullable
    public ArtifactVersion getPendingForInstallComponentVersion(@NotNull AppComponentDescriptor componentDescriptor) {
        return componentsToInstall.get(componentDescriptor);
    }

    @Nullable
    public ArtifactVersion getPendingForUpdateComponentVersion(@NotNull AppComponentDescriptor componentDescriptor) {
        return componentsToUpdate.get(componentDescriptor);
    }

    @NotNull
    public Map<String, MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponentsMap(@Nullable PlatformVersion platformVersion) {
        Map<String, MarketplaceAppComponentDescriptor> result = getAvailableMarketplaceComponents(platformVersion).stream()
                .collect(Collectors.toMap(AppComponentDescriptor::getId, it -> it));
        return result;
    }

    public void applyChanges() {
        // Installs are added first, removals second and updates last; updates look up installed
        // base projects after the removals have run.
        commitPendingToInstallComponents();
        commitPendingToRemoveComponents();
        commitUpdatedComponents();
        // Checked after the commit, which still works because componentsToInstall is not cleared.
        if (getComponentsToInstall().stream()
                .anyMatch(AppComponentUtils::isCommercial)) {

            PremiumRepoSettingsManager settingsManager = PremiumRepoSettingsManager.getInstance();

            PremiumRepoSettingsManager.RepoCredentials subscriptionCredentials = settingsManager.getSubscriptionCredentials();
            if (subscriptionCredentials != null) {
                // Writes the subscription credentials to Gradle properties when none are found
                // anywhere or they are not already present there.
                if (!settingsManager.hasCredentialsAnywhere()
                        || !settingsManager.hasCredentialsInGradleProperties(subscriptionCredentials)) {
                    settingsManager.putCredentialsToGradleProperties(subscriptionCredentials);
                }
            }

            // Adding the repository changes project files, and IntelliJ requires such changes to
            // run inside a write command action.
            WriteCommandAction.runWriteCommandAction(project,
                    (Runnable) () -> ProjectWriter.getInstance(project).addPremiumRepository());
        }

        // Posted after all changes have been written, so listeners see the final project state.
        projectChangeEvent.postIfChanged(project);

    }

    public boolean hasChanges() {
        // True when at least one of the three pending maps has an entry.
        return !(componentsToInstall.isEmpty()
                && componentsToUninstall.isEmpty()
                && componentsToUpdate.isEmpty());
    }

    @NotNull
    private Map<BaseProject, AppComponentDescriptor> getInstalledMarketplaceComponents() {
        Map<BaseProject, AppComponentDescriptor> result = new HashMap<>();
        // Only components with a matching catalog descriptor are kept, so custom components never
        // appear in the updatable or error sets.
        for (BaseProject baseProject : AppComponentUtils.getCustomAppComponents(studioProject)) {
            MarketplaceAppComponentDescriptor descriptor = findMarketplaceDescriptor(baseProject);
            if (descriptor != null) {
                result.put(baseProject, descriptor);
            }
        }
        return result;
    }

    @NotNull
    public Set<AppComponentDescriptor> getUpdatableComponents() {
        // A component is included when its installed version is outdated compared with the catalog
        // for the current platform version.
        Set<AppComponentDescriptor> result = getInstalledMarketplaceComponents().entrySet().stream()
                .filter(entry -> AppComponentUtils.isOutdatedComponentVersion(entry.getKey(), entry.getValue(), currPlatformVersion()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());

        return result;
    }

    public Set<AppComponentDescriptor> getErrorAppComponents() {
        return getInstalledMarketplaceComponents().values().stream()
                .filter(this::hasErrors)
                .collect(Collectors.toSet());
    }

    @Nullable
    private MarketplaceAppComponentDescriptor findMarketplaceDescriptor(@NotNull BaseProject baseProject) {
        // A null platform version means the whole catalog is searched unfiltered; the map is
        // rebuilt on each call and throws on duplicate catalog ids.
        return AppComponentUtils.findDescriptor(getAvailableMarketplaceComponentsMap(null).values(), baseProject);
    }

    @NotNull
    public List<String> searchDescriptors(String query) {
        // A limit of 0 means no limit, and a null version means no platform filtering.
        return searchDescriptors(null, query, 0);
    }

    @NotNull
    public List<String> searchDescriptors(PlatformVersion platformVersion, String query, int limit) {
        // A positive limit caps the result, otherwise Integer.MAX_VALUE is used. For example,
        // limit 5 keeps the first five ids in the order processQuery returns them.
        List<String> result = new MarketplaceAddonsSearch(
                getAvailableMarketplaceComponents(platformVersion),
                marketplaceViewDescriptor.getCategoryDescriptors()
        )
                .processQuery(query).stream()
                .map(AppComponentDescriptor::getId)
                .limit(limit > 0 ? limit : Integer.MAX_VALUE)
                .collect(Collectors.toList());
        return result;
    }

    public boolean hasErrors(@NotNull AppComponentDescriptor componentDescriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, componentDescriptor);
        // False for components that are not installed and for custom descriptors; only catalog
        // components can be incompatible.
        return baseProject != null && componentDescriptor instanceof MarketplaceAppComponentDescriptor
                && AppComponentUtils.isIncompatible(baseProject, (MarketplaceAppComponentDescriptor) componentDescriptor, currPlatformVersion());
    }

    public boolean hasUpdates(@NotNull AppComponentDescriptor componentDescriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, componentDescriptor);
        if (baseProject != null && componentDescriptor instanceof MarketplaceAppComponentDescriptor) {
            // Custom or uninstalled components never report updates, unlike isOutdatedComponent,
            // which asserts installation and accepts any descriptor.
            return AppComponentUtils.isOutdatedComponentVersion(baseProject, componentDescriptor, currPlatformVersion());
        }
        return false;
    }

    public boolean isOutdatedComponent(@NotNull AppComponentDescriptor descriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, descriptor);
        // Precondition: the component is installed.
        assert baseProject != null;
        return AppComponentUtils.isOutdatedComponentVersion(baseProject, descriptor, currPlatformVersion());
    }

    @NotNull
    public String getErrorMessage(@NotNull AppComponentDescriptor componentDescriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, componentDescriptor);
        assert baseProject != null;
        // Valid only when hasErrors would return true; any other descriptor makes this throw
        // IllegalStateException.
        if (componentDescriptor instanceof MarketplaceAppComponentDescriptor
                && AppComponentUtils.isIncompatible(baseProject, (MarketplaceAppComponentDescriptor) componentDescriptor, currPlatformVersion())) {
            return String.format("Incompatible with current %s CUBA version", currPlatformVersion());

        } else {
            throw new IllegalStateException(
                    String.format("Requesting error message for non-error '%s' component",
                            componentDescriptor.getName()));
        }
    }

    @NotNull
    public Set<AppComponentDescriptor> getComponentsToInstall() {
        // Returns the map's live key view, so it reflects later queue and revert calls, and
        // removing through it changes the pending map.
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

    @Nullable
    public ArtifactVersion getInstalledAppComponentVersion(AppComponentDescriptor appComponentDescriptor) {
        BaseProject baseProject = AppComponentUtils.findInstalledBaseProject(studioProject, appComponentDescriptor);
        // Null when the component is not installed or its base project has no version; otherwise
        // the platform version variable is resolved.
        return baseProject != null && baseProject.getVersion() != null ?
                fixCubaVersionVar(new ArtifactVersion(baseProject.getVersion())) :
                null;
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
    public ArtifactVersion getMarketplaceComponentVersion(@NotNull AppComponentDescriptor componentDescriptor) {
        // Null when the catalog has no version compatible with the current platform.
        ArtifactVersion latestCompatibleVersion = AppComponentUtils.getLatestCompatibleVersion(componentDescriptor, currPlatformVersion());
        return latestCompatibleVersion != null ? fixCubaVersionVar(latestCompatibleVersion) : null;
    }

    public ArtifactVersion fixCubaVersionVar(ArtifactVersion artifactVersion) {
        // When the version is flagged as the platform version variable, the current platform
        // version's value is substituted, so callers see a concrete version.
        if (artifactVersion.isCubaVersionVar()) {
            return new ArtifactVersion(currPlatformVersion().myValue);
        }
        return artifactVersion;
    }

    @NotNull
    public PlatformVersion currPlatformVersion() {
        // Read fresh on each call; a null version string from the studio project becomes an
        // IllegalStateException.
        PlatformVersion result = Optional.ofNullable(studioProject.getPlatformVersion())
                .map(PlatformVersion::new)
                .orElseThrow(() -> new IllegalStateException("Could not get current platform version"));

        return result;
    }

    public ArtifactVersion getLatestCompatibleVersion(MarketplaceAppComponentDescriptor componentDescriptor) {
        return AppComponentUtils.getLatestCompatibleVersion(componentDescriptor, currPlatformVersion());
    }

    public List<MarketplaceAppComponentDescriptor> getAvailableMarketplaceComponents(@Nullable PlatformVersion platformVersion) {
        // Works on a copy, so callers can change the returned list without touching the stored
        // catalog.
        List<MarketplaceAppComponentDescriptor> availableMarketplaceComponents = new ArrayList<>(this.availableMarketplaceComponents);
        if (platformVersion != null) {
            // Keeps only components that have at least one version compatible with the given
            // platform.
            availableMarketplaceComponents = availableMarketplaceComponents.stream()
                    .filter(e -> AppComponentUtils.hasCompatibleVersion(e, platformVersion))
                    .collect(Collectors.toList());
        }

        return availableMarketplaceComponents;
    }

    public List<MarketplaceGroupDescriptor> getGroupDescriptors() {
        return marketplaceViewDescriptor.getGroupDescriptors();
    }
}
