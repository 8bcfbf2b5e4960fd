// Stand-in for Gradle's org.gradle.api.artifacts.ResolvedConfiguration (the Gradle API, which no registry serves as a library): the result of resolving a configuration: its artifacts.
// Only the members the plug-in's Gradle model builders call.
package org.gradle.api.artifacts;

import java.util.Set;

public interface ResolvedConfiguration {
    Set<ResolvedArtifact> getResolvedArtifacts();
}
