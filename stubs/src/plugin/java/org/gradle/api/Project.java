// Stand-in for Gradle's org.gradle.api.Project (the Gradle API, which no registry serves as a library): the project
// that a Gradle model builder of the plug-in is handed inside a Gradle build; only the members the builders call.
package org.gradle.api;

import java.io.File;
import java.util.Set;

import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.dsl.RepositoryHandler;
import org.gradle.api.initialization.dsl.ScriptHandler;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.TaskContainer;

public interface Project {
    Project getRootProject();

    boolean hasProperty(String propertyName);

    ConfigurationContainer getConfigurations();

    Logger getLogger();

    String getName();

    File getProjectDir();

    RepositoryHandler getRepositories();

    ScriptHandler getBuildscript();

    Object property(String propertyName);

    TaskContainer getTasks();

    Set<Task> getTasksByName(String name, boolean recursive);

    Set<Project> getSubprojects();

    Set<Project> getAllprojects();

    PluginManager getPluginManager();

    Gradle getGradle();
}
