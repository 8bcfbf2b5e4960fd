// Stand-in for Gradle's org.gradle.api.artifacts.dsl.RepositoryHandler (the Gradle API, which no registry serves as a library): the repositories of a
// Gradle project, iterated in their declaration order. Only what the plug-in's Gradle model builders use.
package org.gradle.api.artifacts.dsl;

import org.gradle.api.artifacts.repositories.ArtifactRepository;

public interface RepositoryHandler extends Iterable<ArtifactRepository> {
}
