/*
 * Immutable group, name and version triple for a build artifact, rendered as a colon-joined
 * coordinate string.
 */
package com.telsaria.studio.common.model.project;

public class ArtifactCoordinates {
    private String name;
    private String artifactGroup;
    private String version;

    public ArtifactCoordinates(String name, String artifactGroup, String version) {
        this.name = name;
        this.artifactGroup = artifactGroup;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Order is group, then name, then version: group "g", name "n" and version "v" give "g:n:v".
     */
    public String getGav() {
        return artifactGroup + ":" + name + ":" + version;
    }

    @Override
    public String toString() {
        // Shows only the name; the group and version are left out.
        return name;
    }
}
