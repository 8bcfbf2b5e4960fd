// Stand-in for Gradle's org.gradle.api.artifacts.Dependency (the Gradle API, which no registry serves as a library): a dependency of a configuration,
// by group, name and version. Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

public interface Dependency {
    String getGroup();

    String getName();

    String getVersion();
}
