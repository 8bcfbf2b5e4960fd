// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleSettings
// (not served): written from the callers: a project's Gradle settings, kept with the project: the
// Gradle projects linked to it and the offline-work flag. Without the Gradle plug-in no one can
// switch Gradle to offline work, so the flag stays off.
package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class GradleSettings extends AbstractExternalSystemSettings<GradleProjectSettings> {
    private static final Key<GradleSettings> INSTANCE = Key.create("GradleSettings");

    private GradleSettings() {
    }

    @NotNull
    public static GradleSettings getInstance(@NotNull Project project) {
        synchronized (INSTANCE) {
            GradleSettings settings = project.getUserData(INSTANCE);
            if (settings == null) {
                settings = new GradleSettings();
                project.putUserData(INSTANCE, settings);
            }
            return settings;
        }
    }

    public boolean isOfflineWork() {
        return false;
    }
}
