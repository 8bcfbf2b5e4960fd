// Stand-in for IntelliJ's com.intellij.ide.impl.NewProjectUtil (not in kotlin-compiler): sets a
// project's JDK. The host's project roots have no settable SDK (its Java project environment's class
// path is fixed when it is set up), so the call changes nothing.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import org.jetbrains.annotations.NotNull;

public final class NewProjectUtil {
    private NewProjectUtil() {
    }

    public static void applyJdkToProject(@NotNull Project project, @NotNull Sdk jdk) {
    }
}
