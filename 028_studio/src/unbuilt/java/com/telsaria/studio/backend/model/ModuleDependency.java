/*
 * Abstract dependency whose subclasses supply the type, group, artifact and version. Short text,
 * validity, string form, equality and hash are all derived from those four getters.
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
     * Empty parts are dropped before joining: group "g", artifact "" and version "1.0" give
     * "g:1.0".
     */
    public String getShortText() {
        return StreamEx.of(getGroupId(), getArtifactId(), getVersion())
                .remove(String::isEmpty)
                .joining(FIELDS_DELIMITER);
    }

    /**
     * Valid only when group, artifact and version are all non-empty; the type is not checked.
     */
    public boolean isValid() {
        return !getGroupId().isEmpty() && !getVersion().isEmpty() && !getArtifactId().isEmpty();
    }

    @Override
    public String toString() {
        return getType().getText() + " '" + getShortText() + "'";
    }

    @Override
    @Contract("null -> false")
    public boolean equals(@Nullable Object obj) {
        // Uses instanceof rather than class identity, so instances of different subclasses are
        // equal when all four values match, consistent with hashCode.
        if(!(obj instanceof ModuleDependency)) {
            return false;
        }

        ModuleDependency other = (ModuleDependency) obj;
        return getType().equals(other.getType()) &&
                getGroupId().equals(other.getGroupId()) &&
                getArtifactId().equals(other.getArtifactId()) &&
                getVersion().equals(other.getVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), getGroupId(), getArtifactId(), getVersion());
    }
}
