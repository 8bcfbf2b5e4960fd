/*
 * Immutable pair of a configuration name and a dependency notation, compared by both strings and
 * rendered by toString as a build-script call.
 */
package com.telsaria.studio.common.model;

public final class Dependency {
    public static final String FILES_KEY = "files";
    public static final String FILE_TREE_KEY = "fileTree";
    private final String configuration;
    private final String groupArtifactVersion;

    public Dependency(String configuration, String groupArtifactVersion) {
        this.configuration = configuration;
        this.groupArtifactVersion = groupArtifactVersion;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getGroupArtifactVersion() {
        return groupArtifactVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dependency that = (Dependency) o;

        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null)
            return false;
        if (groupArtifactVersion != null ? !groupArtifactVersion.equals(that.groupArtifactVersion) : that.groupArtifactVersion != null)
            return false;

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
        // Notations starting with "files" or "fileTree" are written bare, all others quoted:
        // ("implementation", "g:a:1.0") gives implementation('g:a:1.0'), while "fileTree(...)"
        // gives implementation(fileTree(...)). Both keys are checked because "fileTree" does not
        // start with "files". A null notation throws NullPointerException here.
        if (groupArtifactVersion.startsWith(FILES_KEY) || groupArtifactVersion.startsWith(FILE_TREE_KEY))
            return configuration + '(' + groupArtifactVersion + ')';
        else
            return configuration + "('" + groupArtifactVersion + "')";
    }
}
