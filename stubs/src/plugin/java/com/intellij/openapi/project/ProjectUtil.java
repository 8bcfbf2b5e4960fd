// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectUtil (IDE platform, not in
// kotlin-compiler): only guessProjectDir, which the callers use: the project's base directory.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

public final class ProjectUtil {
    private ProjectUtil() {
    }

    @Nullable
    public static VirtualFile guessProjectDir(@Nullable Project project) {
        return project == null || project.isDefault() ? null : project.getBaseDir();
    }
}
