// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleSystemSettings
// (not served): written from the callers, which read the IDE-wide offline-work flag. Without the
// Gradle plug-in no one can switch Gradle to offline work, so the flag stays off.
package org.jetbrains.plugins.gradle.settings;

import org.jetbrains.annotations.NotNull;

public class GradleSystemSettings {

    private static final GradleSystemSettings INSTANCE = new GradleSystemSettings();

    private GradleSystemSettings() {
    }

    @NotNull
    public static GradleSystemSettings getInstance() {
        return INSTANCE;
    }

    public boolean isOfflineWork() {
        return false;
    }
}
