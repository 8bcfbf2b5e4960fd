/*
 * Wraps a version string, which may be the literal "$cubaVersion" placeholder rather than a
 * concrete version, and compares instances by that exact string so they behave correctly in
 * equality checks and hashed collections.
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

    public ArtifactVersion(@NotNull String value) {
        myValue = value;
    }

    @Nullable
    public static ArtifactVersion ofBaseProject(@NotNull BaseProject baseProject) {
        String version = baseProject.getVersion();
        // A null or whitespace-only project version gives null instead of an ArtifactVersion, so
        // callers must handle a missing version.
        if (StringUtil.isBlank(version)) {
            return null;
        }
        return new ArtifactVersion(version);
    }

    public boolean isCubaVersionVar() {
        return CUBA_VERSION_VAR.equals(myValue);
    }

    public boolean isTrial() {
        // This is a plain substring test, so both "7.2.trial" and "1.trial.3" count as trial.
        return myValue.contains(".trial");
    }

    @Override
    public String toString() {
        return myValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactVersion that = (ArtifactVersion) o;

        // The match is exact and case-sensitive, so "7.2" and "7.2.0" are unequal.
        return myValue.equals(that.myValue);
    }

    @Override
    public int hashCode() {
        return myValue.hashCode();
    }

    public static ArtifactVersion cubaVersionVar() {
        return new ArtifactVersion(CUBA_VERSION_VAR);
    }
}
