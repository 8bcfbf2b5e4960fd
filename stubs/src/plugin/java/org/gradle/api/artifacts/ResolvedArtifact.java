// Stand-in for Gradle's org.gradle.api.artifacts.ResolvedArtifact (the Gradle API, which no registry serves as a library): a resolved artifact: its file, its name and the module version it belongs to.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

import java.io.File;

public interface ResolvedArtifact {
    File getFile();

    String getName();

    ResolvedModuleVersion getModuleVersion();
}
