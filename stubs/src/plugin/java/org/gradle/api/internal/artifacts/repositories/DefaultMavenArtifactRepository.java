// Stand-in for Gradle's internal org.gradle.api.internal.artifacts.repositories.DefaultMavenArtifactRepository
// (the Gradle API, which no registry serves as a library): a Maven repository of a Gradle project, with its URL and its credentials of a requested type.
// Only the members the plug-in's Gradle model builders call; a Gradle build supplies the repository.
package org.gradle.api.internal.artifacts.repositories;

import java.net.URI;

import org.gradle.api.artifacts.repositories.ArtifactRepository;

public abstract class DefaultMavenArtifactRepository implements ArtifactRepository {
    public abstract URI getUrl();

    public abstract <T> T getCredentials(Class<T> credentialsType);
}
