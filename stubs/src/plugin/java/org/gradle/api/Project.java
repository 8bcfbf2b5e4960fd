// Stand-in for Gradle's org.gradle.api.Project (the Gradle API, which no registry serves as a library): the project
// that a Gradle model builder of the plug-in is handed inside a Gradle build; only the members the builders call.
package org.gradle.api;

import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.logging.Logger;

public interface Project {
    Project getRootProject();

    boolean hasProperty(String propertyName);

    ConfigurationContainer getConfigurations();

    Logger getLogger();
}
