/*
 * Holds the in-memory list of projects loaded from ProjectStore, plus registered listeners.
 * saveProject, addProject, createProject and removeProject each persist through the store first
 * and then call every listener in turn on the calling thread. setupProject reads a project's
 * descriptor, modules and settings, prepares it and updates it. It then may add a premium Maven
 * repository to the root build.gradle before saving. getProjects hands out a sorted copy, so
 * callers never hold the internal list.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.Notifier;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptEdits;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Component responsible for operations with project registry
 */
public class ProjectRegistry {
    /**
     * Replaced as a whole by the constructor and by reloadProjects; added to by addProject and
     * createProject.
     */
    private List<Project> projects = new ArrayList<>();
    /**
     * Holds no duplicates by equals, because addListener checks before adding.
     */
    private List<ProjectListener> listeners = new ArrayList<>();
    private ProjectStore projectStore;
    private ProjectDbProperties projectIndex;
    private ProjectXmlReader projectHandlers;
    private AppLock environment;

    private GroovyParser scriptParser;
    private TemplateEngine templateEngine;
    private ProjectFileWriter fileWriter;
    private Notifier notifier;
    private GradleVersionManager projectNotifier;

    public ProjectRegistry(ProjectStore projectStore, ProjectDbProperties projectIndex, ProjectXmlReader projectHandlers, AppLock environment,
            GroovyParser scriptParser, TemplateEngine templateEngine, ProjectFileWriter fileWriter, Notifier notifier, GradleVersionManager projectNotifier) {
        this.projectStore = projectStore;
        this.projectIndex = projectIndex;
        this.projectHandlers = projectHandlers;
        this.environment = environment;

        // Loaded once here from the store, which is the only dependency loadProjects needs.
        projects = this.projectStore.loadProjects();


        this.scriptParser = scriptParser;
        this.templateEngine = templateEngine;
        this.fileWriter = fileWriter;
        this.notifier = notifier;
        this.projectNotifier = projectNotifier;
    }

    /**
     * The most recently opened come first: compare * -1 reverses the lastOpenTimestamp order. Ties
     * fall back to name, then path, ascending. ObjectUtils.compare ranks null below any value, so
     * projects with no timestamp end up last. For example, "1700000000000" comes before
     * "1600000000000".
     */
    public List<Project> getProjects() {
        ArrayList<Project> result = new ArrayList<>(projects);
        Collections.sort(result, (l, r) -> {
            int compare = ObjectUtils.compare(l.getSetting("lastOpenTimestamp"), r.getSetting("lastOpenTimestamp"));
            if (compare != 0) {
                return compare * -1;
            }
            compare = ObjectUtils.compare(l.getName(), r.getName());
            if (compare != 0) {
                return compare;
            }
            return ObjectUtils.compare(l.getPath(), r.getPath());
        });

        return result;
    }

    @Nullable
    public Project findProjectByPath(String projectPath) {
        return getProjects().stream()
                .filter(p -> Objects.equals(projectPath, p.getPath())).findFirst().orElse(null);
    }

    public void reloadProjects() {
        // Replaces the list with a fresh load; Project instances held by callers are no longer in
        // it.
        projects = projectStore.loadProjects();
    }

    /**
     * Runs in a fixed order: read, readModules, readSettings, prepare, version update, premium
     * repository, then saveProject, which persists and notifies.
     */
    public void setupProject(Project project) {
        projectHandlers.read(project);
        projectHandlers.readModules(project);
        projectHandlers.readSettings(project);
        projectStore.prepare(project);
        projectNotifier.update(project);
        addPremiumRepository(project);
        saveProject(project);
    }

    /**
     * Acts only when premium base projects are added and a premium URL can be derived from the
     * project's Cuba repository URL.
     */
    private void addPremiumRepository(Project project) {
        if (!project.isPremiumBaseProjectsAdded()) {
            return;
        }

        String repositoryUrl = StudioUtils.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());
        if(repositoryUrl == null) {
            return;
        }
        Path buildGradlePath = project.getRootModule().getBuildGradle();
        StringBuilder build = new StringBuilder(FileUtils2.readText(buildGradlePath));
        ScriptNode root = scriptParser.parse(build.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode premiumCubaReposMaven = GradleUtils.findMavenRepository(root, repositoryUrl);
        // If a Maven entry with the premium URL already exists, nothing is written, so repeated
        // calls do not add it twice.
        if (premiumCubaReposMaven == ScriptNode.EMPTY) {
            ScriptNode cubaReposMaven = GradleUtils.findMavenRepository(root, project.getCubaRepositoryNN().getUrl());
            // The new block goes right after the existing Maven entry for the Cuba repository URL.
            GroovyBlockRange range = ScriptEdits.rangeOf(cubaReposMaven, build);
            // Fills the ${...} placeholders of the template. In the generated Gradle code the
            // credentials come from the root project properties premiumRepoUser and
            // premiumRepoPass when set, and from the environment variables CUBA_PREMIUM_USER and
            // CUBA_PREMIUM_PASSWORD otherwise.
            Map<String, String> context = new HashMap<>();
            context.put("Studio_PREMIUM_REPOSITORY_URL", repositoryUrl);
            context.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            context.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

            build.insert(range.getEnd(), templateEngine.render("\n" +
                    "        maven {\n" +
                    "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                    "            credentials {\n" +
                    "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                    "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                    "            }\n" +
                    "        }", context));
            // Writes the whole file back and then tells the user which URL was added.
            fileWriter.write(buildGradlePath, build.toString());

            notifier.showNotification("build.gradle has been changed", "Added premium repository URL: " + repositoryUrl);
        }
    }

    /**
     * Does not add the project to the list; use addProject for that.
     */
    public void saveProject(Project project) {
        projectStore.save(project);
        notifyListeners(project);
    }

    public void addProject(Project project) {
        // Does not check for duplicates, so adding the same project twice leaves two entries.
        projects.add(project);
        saveProject(project);
    }

    public void removeProject(Project project) {
        projects.remove(project);
        projectStore.remove(project);
        // Listeners get the same callback for a removal as for a change.
        notifyListeners(project);
    }

    /**
     * Creates the project from the absolute path of baseDir, sets the namespace to name and takes
     * a copy of the repositories. It applies the stored properties, reads the project and its
     * defaults, and adds it to the list.
     */
    public Project createProject(File baseDir, String name, Collection<Repository> repositories) {
        Project project = new Project(baseDir.getAbsolutePath(), null, environment);
        project.setNamespace(name);
        project.setRepositories(new ArrayList<>(repositories));
        projectIndex.apply(project);
        projectHandlers.read(project);
        projectHandlers.readDefaults(project);
        projects.add(project);

        // Stamps the current epoch milliseconds as a decimal string in user scope, so the new
        // project sorts first in getProjects.
        project.setSetting("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()), SettingScope.USER);
        projectStore.save(project);
        notifyListeners(project);

        return project;
    }


    public void addListener(ProjectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listeners in registration order. A listener must not add or remove listeners inside
     * onProjectChanged, since the ArrayList is being iterated.
     */
    private void notifyListeners(Project project) {
        for (ProjectListener listener : listeners) {
            listener.onProjectChanged(project);
        }
    }
}
