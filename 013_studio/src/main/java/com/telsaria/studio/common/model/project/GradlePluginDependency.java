/*
 * Artifact coordinates of the Gradle plugin, with only the version supplied by callers.
 */
package com.telsaria.studio.common.model.project;

public class GradlePluginDependency extends ArtifactCoordinates {

    public GradlePluginDependency(String version) {
        super("cuba-plugin", "com.telsaria.gradle", version);
    }
}
