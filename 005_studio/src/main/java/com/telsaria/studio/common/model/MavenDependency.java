/*
 * Models one entry of a Gradle dependencies block as a configuration name, a dependency notation
 * and an optional closure block, and renders it back as build-script text. Equality and hashing
 * use only the configuration and the notation, so the closure block never makes two entries
 * differ.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of configuration,groupArtifactVersion parameter of "dependencies" DSL in gradle
 */
public final class MavenDependency {
    public static final String FILES = "files";
    public static final String FILE_TREE = "fileTree";

    private final String configuration;
    private final String groupArtifactVersion;
    /**
     * Only mutable field; it is left out of equals and hashCode, so changing it does not move an
     * instance inside a hash set.
     */
    private String closureBlock;

    public MavenDependency(String configuration, String groupArtifactVersion) {
        this.configuration = configuration;
        this.groupArtifactVersion = groupArtifactVersion;
    }

    /**
     * Copies all three fields, including the closure block that equality ignores.
     */
    public MavenDependency(MavenDependency other) {
        configuration = other.getConfiguration();
        groupArtifactVersion = other.getGroupArtifactVersion();
        closureBlock = other.getClosureBlock();
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getGroupArtifactVersion() {
        return groupArtifactVersion;
    }

    public String getClosureBlock() {
        return closureBlock;
    }

    public void setClosureBlock(String closureBlock) {
        this.closureBlock = closureBlock;
    }

    /**
     * Two dependencies with the same configuration and notation are equal even when their closure
     * blocks differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MavenDependency that = (MavenDependency) o;

        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null)
            return false;
        if (groupArtifactVersion != null ? !groupArtifactVersion.equals(that.groupArtifactVersion) :
                that.groupArtifactVersion != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = configuration != null ? configuration.hashCode() : 0;
        result = 31 * result + (groupArtifactVersion != null ? groupArtifactVersion.hashCode() : 0);
        return result;
    }

    /**
     * A notation starting with files or fileTree is already a call and is wrapped unquoted, so
     * "files('lib/a.jar')" gives implementation(files('lib/a.jar')), while "g:a:1.0" gives
     * implementation('g:a:1.0'); a non-blank closure is then appended after one space.
     */
    @Override
    public String toString() {
        String result;
        if (groupArtifactVersion.startsWith(FILES) ||
                groupArtifactVersion.startsWith(FILE_TREE))
            result = configuration + "(" + groupArtifactVersion + ")";
        else
            result = configuration + "('" + groupArtifactVersion + "')";

        if (StringUtils.isNotBlank(closureBlock))
            result = result + " " + closureBlock;
        return result;
    }
}
