/*
 * Wraps a version string, either a literal version or the CUBA_VERSION_VAR placeholder, and
 * compares instances by that string.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.backend.model.base.BaseProject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.helper.StringUtil;

public class ArtifactVersion {

    public static final String CUBA_VERSION_VAR = "$cubaVersion";

    @NotNull
    public final String myValue;

    public ArtifactVersion(@NotNull String value) {myValue = value;}

    /**
     * Returns null when the project version is null, empty or only whitespace, so callers must
     * check for null before using the result.
     */
    @Nullable
    public static ArtifactVersion ofBaseProject(@NotNull BaseProject baseProject) {
        String version = baseProject.getVersion();
        if (StringUtil.isBlank(version)) {
            return null;
        } else {
            return new ArtifactVersion(version);
        }
    }

    /**
     * Matches the constant exactly, so a value with surrounding spaces or other text around it is
     * not recognised as the placeholder.
     */
    public boolean isCubaVersionVar() {
        return CUBA_VERSION_VAR.equals(myValue);
    }

    @Override
    public String toString() {
        return myValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactVersion version = (ArtifactVersion) o;

        return myValue.equals(version.myValue);
    }

    @Override
    public int hashCode() {
        return myValue.hashCode();
    }
}
