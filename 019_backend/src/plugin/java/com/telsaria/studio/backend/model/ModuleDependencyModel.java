package com.telsaria.studio.backend.model;

import org.jetbrains.annotations.NotNull;

/**
 * A detached dependency: type and coordinates copied once from another dependency (for example a
 * build-script PSI one), so it stays readable after the script changes.
 */
public class ModuleDependencyModel extends ModuleDependency {
    private final ModuleDependencyType type;
    private final String groupId;
    private final String artifactId;
    private final String version;

    public ModuleDependencyModel(@NotNull ModuleDependency dependency) {
        this.type = dependency.getType();
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        this.version = dependency.getVersion();
    }

    @NotNull
    @Override
    public ModuleDependencyType getType() {
        return type;
    }

    @NotNull
    @Override
    public String getGroupId() {
        return groupId;
    }

    @NotNull
    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @NotNull
    @Override
    public String getVersion() {
        return version;
    }
}
