// Stand-in for Gradle's org.gradle.api.artifacts.ModuleVersionIdentifier (the Gradle API, which no registry serves as a library): the group and name of a module version.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

public interface ModuleVersionIdentifier {
    String getGroup();

    String getName();
}
