/*
 * Holds the registry of known projects in memory; the list is loaded through the loader at
 * construction and replaced as a whole by reloadProjects. saveProject, addProject, removeProject
 * and importProject persist through the loader and then notify every listener with the project
 * involved. updateProjectProperties re-parses a project's build files and settings, may insert a
 * premium repository block into build.gradle, and then saves. getProjects returns a sorted copy,
 * so reordering or editing the returned list leaves the registry unchanged.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.UiWrapper;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SourceType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import java.util.Objects;
import javax.annotation.Nullable;

public class RegisteredProjects {

    private List<Project> projects = new ArrayList<>();
    /**
     * addListener keeps this list free of duplicates by equals, and listeners are notified in the
     * order they were added.
     */
    private List<Listener> listeners = new ArrayList<>();
    private RegisteredProjectsLoader loader;
    private ProjectStudioSettings projectStudioSettings;
    private ProjectParser parser;
    private AppLock appLock;
    private AstGenerator astGenerator;
    private TemplateEngine templateEngine;
    private FileProc fileProc;
    private UiWrapper uiWrapper;
    private GradleWorker gradleWorker;

    public RegisteredProjects(RegisteredProjectsLoader loader, ProjectStudioSettings projectStudioSettings,
                              ProjectParser parser, AppLock appLock, AstGenerator astGenerator,
                              TemplateEngine templateEngine, FileProc fileProc, UiWrapper uiWrapper,
                              GradleWorker gradleWorker) {
        this.loader = loader;
        this.projectStudioSettings = projectStudioSettings;
        this.parser = parser;
        this.appLock = appLock;
        // The loaded list replaces the field's empty initial list.
        this.projects = loader.loadProjects();
        this.astGenerator = astGenerator;
        this.templateEngine = templateEngine;
        this.fileProc = fileProc;
        this.uiWrapper = uiWrapper;
        this.gradleWorker = gradleWorker;
    }

    public List<Project> getProjects() {
        List<Project> list;
        list = new ArrayList<Project>(projects);
        // lastOpenTimestamp values are compared as strings, and ObjectUtils.compare puts null
        // before non-null. Negating the result puts the newest first and projects without a
        // timestamp last. Timestamps with the same number of digits sort numerically:
        // "1700000000000" comes before "1600000000000". Ties are broken by name, then by path.
        Collections.sort(list, (project1, project2) -> {
            int compareByOpenDate = ObjectUtils.compare(
                    project1.getSettingsValue("lastOpenTimestamp"),
                    project2.getSettingsValue("lastOpenTimestamp"));
            if (compareByOpenDate != 0) {
                return compareByOpenDate * -1; // reverse the order (recent first)
            }
            int compareByName = ObjectUtils.compare(project1.getName(), project2.getName());
            if (compareByName != 0) {
                return compareByName;
            }
            return ObjectUtils.compare(project1.getPath(), project2.getPath());
        });
        return list;
    }

    @Nullable
    public Project findProjectByPath(String projectPath) {
        // This is a linear scan of the sorted copy that returns the first project with an equal
        // path string; a null argument matches a project whose path is null.
        return getProjects().stream()
                .filter(p -> Objects.equals(projectPath, p.getPath())).findFirst().orElse(null);
    }

    public void reloadProjects() {
        projects = loader.loadProjects();
    }

    public void updateProjectProperties(Project project) {
        // The steps run in a fixed order: settings.gradle, build.gradle, DB properties, loader
        // settings, Gradle version and the premium check. The save at the end notifies the
        // listeners.
        parser.parseSettingsGradle(project);
        parser.parseBuildGradle(project);
        parser.parseDbProperties(project);
        loader.loadSettings(project);
        gradleWorker.setGradleVersion(project);
        checkPremiumRepository(project);
        saveProject(project);
    }

    private void checkPremiumRepository(Project project) {
        if (!project.isPremiumBaseProjectsAdded()) {
            return;
        }

        // No premium URL derived from the main repository URL means there is nothing to insert.
        String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());
        if (premiumRepositoryUrl == null) {
            return;
        }

        Path buildGradlePath = project.files().getBuildGradle();

        // A StringBuilder is used so that the block can be inserted at a character offset inside
        // the parsed text.
        StringBuilder contents = new StringBuilder(StudioFiles.readString(buildGradlePath));
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode premiumMavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, premiumRepositoryUrl);
        // The block is inserted only when no maven node with the premium URL exists, which keeps
        // repeated calls from adding it twice. It goes right after the end of the node for the
        // main repository URL. The credentials come from the premiumRepoUser and premiumRepoPass
        // Gradle properties, with environment variables as the fallback.
        if (premiumMavenNode == AstNode.NOT_FOUND) {
            AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());

            Location location = SourceParser.getLocationEx(cubaRepoNode, contents);

            Map<String, Object> binding = new HashMap<>();
            binding.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepositoryUrl);
            binding.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            binding.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

            contents.insert(location.getEnd(), templateEngine.processString("\n        maven {\n            url '${Studio_PREMIUM_REPOSITORY_URL}'\n            credentials {\n                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n            }\n        }", binding));
            fileProc.writeString(buildGradlePath, contents.toString());
            uiWrapper.showNotification("build.gradle has been changed", "Added premium repository URL: " + premiumRepositoryUrl);
        }
    }

    public void saveProject(Project project) {
        loader.saveProjectAndSettings(project);
        fireProjectsListChanged(project);
    }

    public void addProject(Project project) {
        // There is no duplicate check, so adding the same project twice leaves two entries.
        projects.add(project);
        saveProject(project);
    }

    public void removeProject(Project project) {
        // The project is removed from memory and from the loader before listeners run, so they
        // already see it as gone.
        projects.remove(project);
        loader.removeProject(project);
        fireProjectsListChanged(project);
    }

    public Project importProject(File projectDir, String projectNamespace, Collection<Repository> repositories) {
        Project project = new Project(projectDir.getAbsolutePath(), null, appLock);
        project.setNamespace(projectNamespace);
        project.setRepositories(new ArrayList<>(repositories));
        // Studio settings are loaded before the Gradle and package parsing.
        projectStudioSettings.loadSettings(project);
        parser.parseSettingsGradle(project);
        parser.parseRootPackage(project);
        projects.add(project);
        // The open time is set to now, which places the imported project at the top of
        // getProjects, unless another project has a later timestamp.
        project.setSettingsValue("lastOpenTimestamp", String.valueOf(System.currentTimeMillis()),
                SettingsType.USER);
        loader.saveProjectAndSettings(project);
        fireProjectsListChanged(project);
        return project;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireProjectsListChanged(Project projectModified) {
        // The loop walks the live list, so a listener must not add or remove listeners from inside
        // its callback.
        for (Listener listener : listeners) {
            listener.projectsListChanged(projectModified);
        }
    }

    /**
     * Receives the project that was just saved, added, imported or removed.
     */
    public interface Listener {
        void projectsListChanged(Project projectModified);
    }

}
