// Stand-in for Gradle's org.gradle.api.artifacts.Configuration (the Gradle API, which no registry serves as a library): a named set of dependencies of a Gradle project, resolved on request.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

public interface Configuration {
    ResolvedConfiguration getResolvedConfiguration();

    DependencySet getDependencies();
}
