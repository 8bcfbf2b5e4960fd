package com.telsaria.studio.intellij.project.resolve.model;

/**
 * A dependency of the project's build (group, name and version), as the Gradle model builder reads
 * the app components; a gap: no file of the tree defined it. copyFrom makes a copy of any dependency
 * model.
 */
public class DependencyModelImpl implements DependencyModel {

    private final String group;
    private final String name;
    private final String version;

    public DependencyModelImpl(String group, String name, String version) {
        this.group = group;
        this.name = name;
        this.version = version;
    }

    public static DependencyModelImpl copyFrom(DependencyModel model) {
        return new DependencyModelImpl(model.getGroup(), model.getName(), model.getVersion());
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
