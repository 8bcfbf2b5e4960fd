/*
 * Describes one build dependency as a configuration name, a coordinate string and an optional
 * trailing closure block, and renders it as a single declaration line through toString. Identity
 * rests on configuration and coordinate only, so declarations that differ just in their closure
 * block are equal and hash alike.
 */
package com.telsaria.studio.common.model;

import org.apache.commons.lang.StringUtils;

public final class DependencyDeclaration {

    public static final String FILES_KEY = "files";
    public static final String FILE_TREE_KEY = "fileTree";

    private final String configuration;
    private final String groupArtifactVersion;
    /**
     * This is the only non-final field. It is set after construction and is left out of equals and
     * hashCode.
     */
    private String closureBlock;

    public DependencyDeclaration(String configuration, String groupArtifactVersion) {
        this.configuration = configuration;
        this.groupArtifactVersion = groupArtifactVersion;
    }

    /**
     * Copies all three fields, including the closure block.
     */
    public DependencyDeclaration(DependencyDeclaration that) {
        this.configuration = that.getConfiguration();
        this.groupArtifactVersion = that.getGroupArtifactVersion();
        this.closureBlock = that.getClosureBlock();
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
        DependencyDeclaration that = (DependencyDeclaration) o;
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
        // Uses the usual 31-multiplier combination of the two compared fields, with null counting
        // as 0.
        result = 31 * result + (groupArtifactVersion != null ? groupArtifactVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String result;
        // Coordinates that begin with "files" or "fileTree" are left unquoted. For example,
        // "implementation" with "files('a.jar')" gives implementation(files('a.jar')), while
        // "org.x:y:1.0" gives implementation('org.x:y:1.0'). groupArtifactVersion must be non-null
        // here.
        if (groupArtifactVersion.startsWith(FILES_KEY) || groupArtifactVersion.startsWith(FILE_TREE_KEY)) {
            result = configuration + "(" + groupArtifactVersion + ")";
        } else {
            result = configuration + "('" + groupArtifactVersion + "')";
        }
        // A null or blank closure adds nothing; otherwise the closure follows after a single
        // space.
        if (StringUtils.isNotBlank(closureBlock)) {
            result = result + " " + closureBlock;
        }
        return result;
    }
}
