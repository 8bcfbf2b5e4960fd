package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.maven.LocalMavenRepository;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;

/**
 * The application's base projects repository (BaseProjectsRepo): the saved repositories, and the
 * platform versions (base projects groups) read from a repository's maven metadata through the web
 * studio's Maven helpers.
 * <p>
 * The platform versions the plug-in knows, newest first, with the platform projects (add-ons) a
 * base projects group of that version may hold. PlatformVersion takes the first key as the last
 * known platform version. The versions are those the tree's project migrators lead to
 * (Migrator_6_10 in 005, Migrator_7_0 to Migrator_7_2 in 026); PlatformVersion supports 6.10 and
 * above.
 */
@State(name = "BaseProjectsRepository", storages = {@Storage("base-projects.xml")})
public class BaseProjectsRepoImpl implements BaseProjectsRepo, PersistentStateComponent<BaseProjectsRepoImpl.RepositoriesState> {

    private static final Logger log = Logger.getInstance(BaseProjectsRepoImpl.class);

    public static final String PLATFORM_GROUP = "platform";

    public static final CubaRepository CUBA_REPOSITORY = new CubaRepository(Studio.CUBA_REPOSITORY_URL, Studio.CUBA_REPOSITORY_USER, Studio.CUBA_REPOSITORY_PASSWORD);

    /**
     * A platform project found by its artifact group; FTS's group is the one FtsProject (005) uses.
     */
    public enum PlatformProject {
        FTS("com.telsaria.fts");

        private final String artifactGroup;

        PlatformProject(String artifactGroup) {
            this.artifactGroup = artifactGroup;
        }

        public String getArtifactGroup() {
            return artifactGroup;
        }
    }

    /**
     * Keys are platform minor versions; their insertion order is newest first.
     */
    public static final Map<String, Set<PlatformProject>> PLATFORM_PROJECTS;

    static {
        Map<String, Set<PlatformProject>> projects = new LinkedHashMap<>();
        projects.put("7.2", EnumSet.allOf(PlatformProject.class));
        projects.put("7.1", EnumSet.allOf(PlatformProject.class));
        projects.put("7.0", EnumSet.allOf(PlatformProject.class));
        projects.put("6.10", EnumSet.allOf(PlatformProject.class));
        PLATFORM_PROJECTS = Collections.unmodifiableMap(projects);
    }

    /**
     * The saved repositories, kept by the IDE as application state. Passwords are kept as given
     * (the plain form of the older saved states): nothing in the plug-in encrypts them.
     */
    private RepositoriesState state = new RepositoriesState();

    /**
     * Platform groups of a successful lookup, by repository URL, as the web studio's repository
     * keeps them; an empty list counts as a miss.
     */
    private final Map<String, List<BaseProjectsGroup>> cacheGroups = new ConcurrentHashMap<>();
    private final Map<String, Boolean> cubaRepositoriesCache = new ConcurrentHashMap<>();

    private final MavenRepository mavenRepository;

    public BaseProjectsRepoImpl() {
        mavenRepository = createMavenRepository();
    }

    /**
     * The web studio's Maven helpers, which read artifact versions for the plug-in (it has no repository
     * service). Only maven metadata is read through them, which never falls back to premium
     * repositories, so they get no subscription manager.
     */
    public static MavenRepository createMavenRepository() {
        Config config = gradleOfflineConfig();
        return new MavenRepository(new LocalMavenRepository(), new RemoteMavenRepository(null, config), config);
    }

    /** The web studio's settings as the Maven helpers read them: offline mode is the IDE's Gradle offline work. */
    public static Config gradleOfflineConfig() {
        return new Config() {
            @Override
            public boolean isOfflineMode() {
                return isOffline();
            }
        };
    }

    private static boolean isOffline() {
        return GradleSystemSettings.getInstance().isOfflineWork();
    }

    @Override
    public RepositoriesState getState() {
        return state;
    }

    @Override
    public void loadState(RepositoriesState state) {
        this.state = state;
    }

    /**
     * The saved repositories, then the platform's public ones that are not saved.
     */
    @NotNull
    @Override
    public Set<Repository> getKnownRepositories() {
        Set<Repository> repositories = getSavedRepositories();
        if (!BaseProjectsRepo.containsByRepoUrl(repositories, Studio.CUBA_REPOSITORY_URL)) {
            repositories.add(new Repository(Studio.CUBA_REPOSITORY_URL, Studio.CUBA_REPOSITORY_USER, Studio.CUBA_REPOSITORY_PASSWORD));
        }
        if (!BaseProjectsRepo.containsByRepoUrl(repositories, Studio.BINTRAY_REPOSITORY_URL)) {
            repositories.add(new Repository(Studio.BINTRAY_REPOSITORY_URL));
        }
        return repositories;
    }

    @NotNull
    @Override
    public Set<Repository> getSavedRepositories() {
        Set<Repository> savedRepositories = new LinkedHashSet<>();
        for (RepositoryState repositoryState : state.repositories) {
            savedRepositories.add(new Repository(repositoryState.url, repositoryState.user, repositoryState.password));
        }
        return savedRepositories;
    }

    /**
     * Reads the platform's artifact versions from the repository (and the local Maven repository
     * unless the project builds without it). Offline, or when the repository cannot be read, the
     * versions saved for the repository are given.
     */
    @NotNull
    @Override
    public List<BaseProjectsGroup> getGroups(@Nullable StudioProject studioProject, @NotNull Repository repository, boolean silent) {
        List<BaseProjectsGroup> result = new ArrayList<>();

        if (isOffline()) {
            fillLocalGroups(repository, result);
            return result;
        }

        List<BaseProjectsGroup> cached = cacheGroups.get(repository.getUrl());
        if (cached != null && !cached.isEmpty()) {
            result.addAll(cached);
            return result;
        }

        com.telsaria.studio.common.model.Repository mavenRepo = new com.telsaria.studio.common.model.Repository(
                repository.getUrl(), repository.getUser(), repository.getPassword());
        try {
            Set<String> artifactVersions;
            if (studioProject == null || studioProject.isMavenLocal()) {
                artifactVersions = mavenRepository.getArtifactVersions(mavenRepo, CubaProject.ARTIFACT_GROUP, "cuba-global", true, true);
            } else {
                artifactVersions = mavenRepository.getRemoteArtifactVersions(mavenRepo, CubaProject.ARTIFACT_GROUP, "cuba-global", true, true);
            }

            for (String minorVersion : PLATFORM_PROJECTS.keySet()) {
                List<String> groupVersions = artifactVersions.stream()
                        .filter(version -> version.startsWith(minorVersion + ".") || version.startsWith(minorVersion + "-"))
                        .collect(Collectors.toList());
                BaseProjectVersions.sort(groupVersions);
                for (String version : groupVersions) {
                    result.add(createBaseProjectGroup(minorVersion, version));
                }
            }

            cacheGroups.put(repository.getUrl(), new ArrayList<>(result));
            // versions are kept for the repositories the user saved, for offline work
            if (isRepositorySaved(repository.getUrl())) {
                saveBaseProjectGroups(repository, result, PLATFORM_GROUP);
            }
        } catch (IOException e) {
            log.warn("Error loading base projects group " + PLATFORM_GROUP + " from the repository " + repository.getUrl() + ": " + e);
            if (!silent) {
                CubaNotificationsManager.error(PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetPlatformVersions"),
                        e.toString(), e, studioProject != null ? studioProject.getProject() : null);
            }
            fillLocalGroups(repository, result);
        }
        return result;
    }

    private void fillLocalGroups(Repository repository, List<BaseProjectsGroup> result) {
        Set<String> savedVersions = getSavedBaseProjectGroupVersions(repository, PLATFORM_GROUP);
        for (String minorVersion : PLATFORM_PROJECTS.keySet()) {
            for (String version : savedVersions) {
                if (version.startsWith(minorVersion + ".") || version.startsWith(minorVersion + "-")) {
                    result.add(createBaseProjectGroup(minorVersion, version));
                }
            }
        }
    }

    /**
     * The platform project, the platform projects of its minor version, and the platform's Gradle
     * plug-in of the same version.
     */
    private BaseProjectsGroup createBaseProjectGroup(String minorVersion, String version) {
        List<BaseProject> baseProjects = new ArrayList<>();

        CubaProject cubaProject = new CubaProject(version);
        baseProjects.add(cubaProject);

        if (PLATFORM_PROJECTS.get(minorVersion).contains(PlatformProject.FTS)) {
            baseProjects.add(new FtsProject(cubaProject, version));
        }

        return new BaseProjectsGroup(PLATFORM_GROUP, version, version, baseProjects,
                Collections.singletonList(new CubaGradlePlugin(version)), Studio.getTemplatesPath());
    }

    /**
     * The groups newest first.
     */
    @NotNull
    @Override
    public List<BaseProjectsGroup> getGroupsSorted(@NotNull Repository repository, @Nullable StudioProject studioProject) {
        List<BaseProjectsGroup> groups = getGroups(studioProject, repository, true);
        CubaVersionComparator versionComparator = new CubaVersionComparator();
        groups.sort((group1, group2) -> -versionComparator.compare(group1.getVersion(), group2.getVersion()));
        return groups;
    }

    @NotNull
    @Override
    public Set<String> getSavedBaseProjectGroupVersions(@NotNull Repository repository, @NotNull String groupName) {
        Set<String> savedVersions = new HashSet<>();
        for (RepositoryState repositoryState : state.repositories) {
            if (!repository.getUrl().equals(repositoryState.url))
                continue;

            for (GroupState groupState : repositoryState.groups) {
                if (groupName.equals(groupState.name)) {
                    savedVersions.add(groupState.version);
                }
            }
        }
        return savedVersions;
    }

    @Override
    public void clearNonCubaReposCache() {
        cubaRepositoriesCache.values().removeIf(isCuba -> !isCuba);
    }

    /**
     * A repository is the platform's when it holds platform versions (base projects groups).
     */
    @Override
    public boolean isCubaRepository(@Nullable Project project, @NotNull Repository repository, boolean useCache) {
        if (useCache) {
            Boolean cached = cubaRepositoriesCache.get(repository.getUrl());
            if (cached != null) {
                return cached;
            }
        }

        StudioProject studioProject = project != null ? StudioProject.getInstance(project) : null;
        boolean isCuba = !getGroups(studioProject, repository, true).isEmpty();
        cubaRepositoriesCache.put(repository.getUrl(), isCuba);
        return isCuba;
    }

    /**
     * Removes the first saved repository with the URL.
     */
    @Override
    public void removeRepository(@NotNull Repository repository) {
        for (RepositoryState repositoryState : state.repositories) {
            if (repository.getUrl().equals(repositoryState.url)) {
                state.repositories.remove(repositoryState);
                return;
            }
        }
    }

    /**
     * Saves the repository (its user and password follow the given one) with the groups of this
     * name, in place of those saved before; groups of other names are kept.
     */
    @Override
    public void saveBaseProjectGroups(@NotNull Repository repository, @NotNull List<? extends BaseProjectsGroup> groups, @NotNull String groupName) {
        RepositoryState repositoryState = state.repositories.stream()
                .filter(saved -> repository.getUrl().equals(saved.url))
                .findFirst()
                .orElse(null);
        if (repositoryState == null) {
            repositoryState = new RepositoryState();
            repositoryState.url = repository.getUrl();
            state.repositories.add(repositoryState);
        } else {
            repositoryState.groups.removeIf(groupState -> groupName.equals(groupState.name));
        }
        repositoryState.user = repository.getUser();
        repositoryState.password = repository.getPassword();

        for (BaseProjectsGroup group : groups) {
            if (groupName.equals(group.getName())) {
                GroupState groupState = new GroupState();
                groupState.name = group.getName();
                groupState.version = group.getVersion();
                repositoryState.groups.add(groupState);
            }
        }
    }

    /**
     * The application state: the saved repositories.
     */
    public static class RepositoriesState {
        public List<RepositoryState> repositories = new ArrayList<>();
    }

    /**
     * One saved repository: its URL, user and password, and its saved groups.
     */
    public static class RepositoryState {
        public String url;
        public String user;
        public String password;
        public List<GroupState> groups = new ArrayList<>();
    }

    /**
     * A saved base projects group: its name and version.
     */
    public static class GroupState {
        public String name;
        public String version;
    }
}
