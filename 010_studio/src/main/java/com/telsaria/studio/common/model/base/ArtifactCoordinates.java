/*
 * Holds the three parts that identify a build artifact (name, group and version) and renders them
 * either as a colon-joined coordinate string or as the bare name.
 */
package com.telsaria.studio.common.model.base;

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
     * Joins group, name and version with colons. For example, "com.telsaria.fts", "fts-web" and
     * "6.1" give "com.telsaria.fts:fts-web:6.1".
     */
    public String getGav() {
        return artifactGroup + ":" + name + ":" + version;
    }

    @Override
    public String toString() {
        // Only the name is printed, so two coordinates that differ only in group or version look
        // the same here.
        return name;
    }
}
