// Stand-in for IntelliJ's com.intellij.framework.detection.DetectionExcludesConfiguration (not in
// kotlin-compiler): the frameworks a project excludes from detection, kept with the project.
package com.intellij.framework.detection;

import com.intellij.framework.FrameworkType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Exclusions live only in memory on the project, unlike IntelliJ's, which saves them with the
 * project's settings.
 */
public class DetectionExcludesConfiguration {
    private static final Key<DetectionExcludesConfiguration> INSTANCE = Key.create("DetectionExcludesConfiguration");

    private final Set<String> excludedFrameworks = ConcurrentHashMap.newKeySet();

    @NotNull
    public static DetectionExcludesConfiguration getInstance(@NotNull Project project) {
        synchronized (INSTANCE) {
            DetectionExcludesConfiguration configuration = project.getUserData(INSTANCE);
            if (configuration == null) {
                configuration = new DetectionExcludesConfiguration();
                project.putUserData(INSTANCE, configuration);
            }
            return configuration;
        }
    }

    public void addExcludedFramework(@NotNull FrameworkType type) {
        excludedFrameworks.add(type.getId());
    }

    public boolean isExcludedFromDetection(@NotNull FrameworkType type) {
        return excludedFrameworks.contains(type.getId());
    }
}
