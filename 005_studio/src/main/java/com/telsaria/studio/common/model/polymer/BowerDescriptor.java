package com.telsaria.studio.common.model.polymer;

import java.util.Map;
import java.util.Objects;

/**
 * The bower.json of a Polymer client, read with Gson: its name and its dependencies, mapping a
 * package name to its endpoint, e.g. "polymer" to "Polymer/polymer#^2.0.0".
 */
public class BowerDescriptor {
    private String name;
    private Map<String, String> dependencies;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Map<String, String> dependencies) {
        this.dependencies = dependencies;
    }

    public boolean hasDependency(String name) {
        return dependencies != null && dependencies.containsKey(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BowerDescriptor that = (BowerDescriptor) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(dependencies, that.dependencies);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dependencies);
    }
}
