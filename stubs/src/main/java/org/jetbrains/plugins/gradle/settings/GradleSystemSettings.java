// Stand-in for the IntelliJ Gradle plug-in's org.jetbrains.plugins.gradle.settings.GradleSystemSettings
// (not served): written from the callers, which only ask whether Gradle works offline.
package org.jetbrains.plugins.gradle.settings;

public class GradleSystemSettings {

    private static final GradleSystemSettings INSTANCE = new GradleSystemSettings();

    private boolean offlineWork;

    public static GradleSystemSettings getInstance() {
        return INSTANCE;
    }

    public boolean isOfflineWork() {
        return offlineWork;
    }
}
