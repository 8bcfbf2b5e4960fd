// Stand-in for Gradle's org.gradle.api.artifacts.ResolvedModuleVersion (the Gradle API, which no registry serves as a library): the module version of a resolved artifact.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

public interface ResolvedModuleVersion {
    ModuleVersionIdentifier getId();
}
