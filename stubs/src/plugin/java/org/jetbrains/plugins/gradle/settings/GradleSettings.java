// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleSettings
// (not served): written from the callers, which read a project's offline-work flag. Without the
// Gradle plug-in no one can switch Gradle to offline work, so the flag stays off.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class GradleSettings {

    private static final GradleSettings INSTANCE = new GradleSettings();

    private GradleSettings() {
    }

    @NotNull
    public static GradleSettings getInstance(@NotNull Project project) {
        return INSTANCE;
    }

    public boolean isOfflineWork() {
        return false;
    }
}
