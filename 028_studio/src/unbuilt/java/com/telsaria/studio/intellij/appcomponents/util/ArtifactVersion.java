/*
 * Wraps a raw artifact version string, which may be the literal "$cubaVersion" placeholder instead
 * of a concrete version. The version can be built from a project's declared version.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.backend.model.base.BaseProject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.helper.StringUtil;

public class ArtifactVersion {

    public static final String CUBA_VERSION_VAR = "$cubaVersion";

    public final String myValue;

    public ArtifactVersion(@NotNull String value) {
        myValue = value;
    }

    /**
     * Returns null when the project's version is blank, so callers must handle projects that
     * declare no version.
     */
    @Nullable
    public static ArtifactVersion ofBaseProject(@NotNull BaseProject baseProject) {
        String version = baseProject.getVersion();
        if (StringUtil.isBlank(version)) {
            return null;
        }
        return new ArtifactVersion(version);
    }

    /**
     * This is an exact, case-sensitive match with no trimming.
     */
    public boolean isCubaVersionVar() {
        return CUBA_VERSION_VAR.equals(myValue);
    }

    @Override
    public String toString() {
        return myValue;
    }

}
