/*
 * Holds a Gradle plugin's name, group and version, and joins them into a group:name:version
 * coordinate.
 */
package com.telsaria.studio.common.model.base;

public class GradlePlugin {

    private String name;
    private String artifactGroup;
    private String version;

    public GradlePlugin(String name, String artifactGroup, String version) {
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

    public String getGav() {
        // For example "com.telsaria.gradle:cuba-plugin:" followed by the version. A null part
        // prints as "null".
        return artifactGroup + ":" + name + ":" + version;
    }

    @Override
    public String toString() {
        // Prints only the name, so plugins that differ only in group or version print alike.
        return name;
    }
}
