// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleExtensionsSettings
// (not served): written from the callers, which read the Gradle task names imported for a module.
// Without the Gradle plug-in nothing is imported, so no module has extension data.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GradleExtensionsSettings {

    private final Project project;

    private GradleExtensionsSettings(Project project) {
        this.project = project;
    }

    @NotNull
    public static GradleExtensionsSettings getInstance(@NotNull Project project) {
        return new GradleExtensionsSettings(project);
    }

    @Nullable
    public GradleExtensionsData getExtensionsFor(@Nullable Module module) {
        return null;
    }

    public static class GradleExtensionsData {
        public final Map<String, Object> tasksMap = new LinkedHashMap<>();
    }
}
