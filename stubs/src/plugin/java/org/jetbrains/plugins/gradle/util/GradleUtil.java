// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.util.GradleUtil (not
// served): a module's Gradle module data comes from the Gradle plug-in's import, which this host does
// not have, so none is found.
package org.jetbrains.plugins.gradle.util;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GradleUtil {
    private GradleUtil() {
    }

    @Nullable
    public static DataNode<ModuleData> findGradleModuleData(@NotNull Module module) {
        return null;
    }
}
