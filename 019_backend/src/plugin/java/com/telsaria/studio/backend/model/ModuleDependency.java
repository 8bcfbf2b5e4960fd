/*
 * Defines a module dependency by abstract type, group, artifact and version accessors. From these
 * it derives a colon-joined short text, a validity check, a display string and value equality.
 * Subclasses supply the four fields; equality and hashing are computed from those accessors, not
 * from the concrete class.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleDependency {
    protected static final String FIELDS_DELIMITER = ":";

    @NotNull
    public abstract ModuleDependencyType getType();

    @NotNull
    public abstract String getGroupId();

    @NotNull
    public abstract String getArtifactId();

    @NotNull
    public abstract String getVersion();

    @NotNull
    public ModuleDependencyModel getModel() {
        return new ModuleDependencyModel(this);
    }

    /**
     * Empty parts are dropped before joining. For example, group "g", artifact "a" and version ""
     * give "g:a", not "g:a:".
     */
    public String getShortText() {
        return StreamEx.of(getGroupId(), getArtifactId(), getVersion())
                .remove(String::isEmpty)
                .joining(FIELDS_DELIMITER);
    }

    /**
     * Valid only when group, artifact and version are all non-empty.
     */
    public boolean isValid() {
        return !getGroupId().isEmpty()
                && !getVersion().isEmpty()
                && !getArtifactId().isEmpty();
    }

    @Override
    public String toString() {
        return getType().getText() + " '" + getShortText() + "'";
    }

    /**
     * Uses instanceof, so instances of different subclasses are equal when type, group, artifact
     * and version all match. hashCode uses the same four values.
     */
    @Contract("null -> false")
    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof ModuleDependency)) {
            return false;
        }
        ModuleDependency dep = (ModuleDependency) o;
        return getType().equals(dep.getType())
                && getGroupId().equals(dep.getGroupId())
                && getArtifactId().equals(dep.getArtifactId())
                && getVersion().equals(dep.getVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), getGroupId(), getArtifactId(), getVersion());
    }
}
