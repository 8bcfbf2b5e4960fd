// Stand-in for Gradle's org.gradle.api.artifacts.repositories.ArtifactRepository (the Gradle API, which no registry
// serves as a library): a repository that a Gradle project resolves dependencies from. No member is called: the
// plug-in's model builders test its kind.
package org.gradle.api.artifacts.repositories;

public interface ArtifactRepository {
}
