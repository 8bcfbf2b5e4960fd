// Stand-in for Gradle's internal org.gradle.api.internal.artifacts.repositories.DefaultMavenLocalArtifactRepository
// (the Gradle API, which no registry serves as a library): the local Maven repository (mavenLocal()), a Maven repository of its own kind.
package org.gradle.api.internal.artifacts.repositories;

public abstract class DefaultMavenLocalArtifactRepository extends DefaultMavenArtifactRepository {
}
