// Stand-in for Gradle's org.gradle.api.artifacts.ConfigurationContainer (the Gradle API, which no registry serves as a library): the configurations of a Gradle project, looked up by name.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

public interface ConfigurationContainer {
    Configuration findByName(String name);
}
