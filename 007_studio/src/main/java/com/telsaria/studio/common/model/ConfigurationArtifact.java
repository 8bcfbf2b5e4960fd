/*
 * Immutable value pairing a configuration name with an artifact specification. It is compared by
 * both fields, and toString renders it back as a single declaration call.
 */
package com.telsaria.studio.common.model;

/**
 * An artifact declared in a specific configuration.
 */
public final class ConfigurationArtifact {

    public static final String FILES_TYPE = "files";

    public static final String FILE_TREE_TYPE = "fileTree";

    private final String configuration;

    /**
     * Either a plain group/artifact/version string or a "files(...)" / "fileTree(...)" specification.
     */
    private final String groupArtifactVersion;

    public ConfigurationArtifact(String configuration, String groupArtifactVersion) {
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
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConfigurationArtifact that = (ConfigurationArtifact) o;

        // Comparison is null-safe on both fields, so two artifacts with a null specification and
        // the same configuration are equal. hashCode mixes the same two fields to stay consistent
        // with this.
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
        // Specifications starting with "files" or "fileTree" are wrapped without quotes, and all
        // others are quoted. For example ("implementation", "g:a:1") gives
        // implementation('g:a:1'), while ("compile", "files(\"x.jar\")") gives
        // compile(files("x.jar")).
        return configuration + (groupArtifactVersion.startsWith(FILES_TYPE) || groupArtifactVersion.startsWith(FILE_TREE_TYPE) ?
                '(' + groupArtifactVersion + ')' :
                "('" + groupArtifactVersion + "')");
    }

}
