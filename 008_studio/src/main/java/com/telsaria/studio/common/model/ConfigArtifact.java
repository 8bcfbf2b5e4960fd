/*
 * Holds one configuration name paired with one artifact notation string, and renders the pair as a
 * single dependency-style line. Two instances are equal when both strings match, and nulls are
 * allowed in equals and hashCode.
 */
package com.telsaria.studio.common.model;

public final class ConfigArtifact {
    public static final String FILES = "files";
    public static final String FILE_TREE = "fileTree";

    private final String configuration;
    private final String groupArtifactVersion;

    public ConfigArtifact(String configuration, String groupArtifactVersion) {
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

        ConfigArtifact that = (ConfigArtifact) o;

        // Null-safe comparison: two null configurations count as equal, but null and non-null do
        // not.
        if (configuration != null ? !configuration.equals(that.configuration) : that.configuration != null)
            return false;
        if (groupArtifactVersion != null ? !groupArtifactVersion.equals(that.groupArtifactVersion) : that.groupArtifactVersion != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination, with null fields contributing 0, consistent with
        // equals.
        int result = configuration != null ? configuration.hashCode() : 0;
        result = 31 * result + (groupArtifactVersion != null ? groupArtifactVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String prefix;
        // Notations that start with FILES or FILE_TREE are written without quotes, for example
        // "compile" with "files('a.jar')" gives compile(files('a.jar')). Any other notation is
        // quoted, for example "compile" with "org.x:lib:1.0" gives compile('org.x:lib:1.0').
        if (groupArtifactVersion.startsWith(ConfigArtifact.FILES) || groupArtifactVersion.startsWith(ConfigArtifact.FILE_TREE)) {
            prefix = configuration + "(" + groupArtifactVersion + ")";
        } else {
            prefix = configuration + "('" + groupArtifactVersion + "')";
        }
        return prefix;
    }
}
