/*
 * Models one dependency line of a build script as a configuration name plus a coordinate string,
 * with an optional closure block appended when it is rendered. Identity rests on configuration and
 * coordinate alone, so two instances that differ only in closure block are equal and hash alike.
 */
package com.telsaria.studio.backend.model;

import org.apache.commons.lang.StringUtils;

public final class MavenDependency {
    public static final String FILES = "files";
    public static final String FILE_TREE = "fileTree";

    private final String configuration;
    private final String groupArtifactVersion;

    /**
     * The only mutable field, and it takes no part in equals or hashCode.
     */
    private String closureBlock;

    public MavenDependency(String configuration, String groupArtifactVersion) {
        this.configuration = configuration;
        this.groupArtifactVersion = groupArtifactVersion;
    }

    /**
     * Copies all three fields, including the closure block.
     */
    public MavenDependency(MavenDependency dependency) {
        this.configuration = dependency.getConfiguration();
        this.groupArtifactVersion = dependency.getGroupArtifactVersion();
        this.closureBlock = dependency.getClosureBlock();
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MavenDependency that = (MavenDependency) o;

        // Null-tolerant comparison: two null configurations count as equal, and a null never
        // equals a non-null value.
        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null) {
            return false;
        }
        if (groupArtifactVersion != null ? !groupArtifactVersion.equals(that.groupArtifactVersion) : that.groupArtifactVersion != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, using the 31-multiplier scheme.
        int result = (configuration != null ? configuration.hashCode() : 0);
        result = 31 * result + (groupArtifactVersion != null ? groupArtifactVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Coordinates are quoted unless they start with "files" or "fileTree": "compile" with
        // "g:a:1.0" gives compile('g:a:1.0'), while "files('x.jar')" gives
        // compile(files('x.jar')).
        String string = groupArtifactVersion.startsWith(FILES) || groupArtifactVersion.startsWith(FILE_TREE) ?
                (configuration + "(" + groupArtifactVersion + ")") :
                (configuration + "('" + groupArtifactVersion + "')");
        // The closure is appended after a space only when it holds non-whitespace text.
        if (StringUtils.isNotBlank(closureBlock)) {
            string += " " + closureBlock;
        }
        return string;
    }
}
