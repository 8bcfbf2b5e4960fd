/*
 * Models one build-script dependency line: a configuration name paired with a
 * group:artifact:version string, plus an optional closure block. toString renders the line text,
 * equals and hashCode define identity, and the copy constructor duplicates an existing entry.
 */
package com.telsaria.studio.backend.model;

import org.apache.commons.lang3.StringUtils;

public final class MavenDependency {

    public static final String FILES = "files";
    public static final String FILE_TREE = "fileTree";

    private final String configuration;
    private final String groupArtifactVersion;

    private String closureBlock;

    public MavenDependency(String configuration, String groupArtifactVersion) {
        this.configuration = configuration;
        this.groupArtifactVersion = groupArtifactVersion;
    }

    public MavenDependency(MavenDependency dependency) {
        this.configuration = dependency.getConfiguration();
        this.groupArtifactVersion = dependency.getGroupArtifactVersion();
        // The closure block is mutable, so the copy can be changed later without affecting the
        // source object.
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

    /**
     * Equality and hashCode consider only configuration and groupArtifactVersion. Two entries that
     * differ only in closureBlock are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MavenDependency that = (MavenDependency) o;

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
        int result = configuration != null ? configuration.hashCode() : 0;
        result = 31 * result + (groupArtifactVersion != null ? groupArtifactVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String result;
        // A value starting with files or fileTree is written unquoted, as a call argument. For
        // example, ("implementation", "files('a.jar')") renders as implementation(files('a.jar')).
        // Any other value is single-quoted: ("api", "g:a:1") renders as api('g:a:1'). This line
        // throws if groupArtifactVersion is null.
        if (groupArtifactVersion.startsWith(FILES) || groupArtifactVersion.startsWith(FILE_TREE)) {
            result = configuration + "(" + groupArtifactVersion + ")";
        } else {
            result = configuration  + "('" + groupArtifactVersion + "')";
        }
        // A null, empty or whitespace-only closure block is left out, so no trailing space is
        // added.
        if (StringUtils.isNotBlank(closureBlock)) {
            result = result + " " + closureBlock;
        }
        return result;
    }
}
