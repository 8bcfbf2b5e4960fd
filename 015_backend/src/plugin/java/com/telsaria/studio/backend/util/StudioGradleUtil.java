/*
 * Looks up the names of the Gradle tasks known for a project module. The module is first mapped to
 * its main IDE module, and the Gradle extensions data imported for that module holds a task map
 * keyed by name.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.settings.GradleExtensionsSettings;

public class StudioGradleUtil {
    public static Set<String> getAllGradleTasks(@NotNull Project project, @NotNull CubaModule cubaModule) {
        Module module = CubaModuleManager.getInstance(project).getModuleMain(cubaModule);
        if (module == null) {
            return Collections.emptySet();
        }
        GradleExtensionsSettings.GradleExtensionsData extensionsData = GradleExtensionsSettings
                .getInstance(project).getExtensionsFor(module);
        if (extensionsData == null) {
            return Collections.emptySet();
        }
        // Returns the key set view of the task map, not a copy. Either failed lookup above yields
        // an empty set instead.
        return extensionsData.tasksMap.keySet();
    }
}
