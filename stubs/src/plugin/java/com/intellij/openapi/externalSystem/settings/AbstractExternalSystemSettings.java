// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
// (not in kotlin-compiler): an external system's settings of a project: the external projects linked
// to it, by path.
package com.intellij.openapi.externalSystem.settings;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractExternalSystemSettings<PS extends ExternalProjectSettings> {
    private final Map<String, PS> linkedProjectsSettings = new ConcurrentHashMap<>();

    public void linkProject(@NotNull PS settings) {
        linkedProjectsSettings.put(settings.getExternalProjectPath(), settings);
    }

    @Nullable
    public PS getLinkedProjectSettings(@NotNull String linkedProjectPath) {
        return linkedProjectsSettings.get(linkedProjectPath);
    }

    @NotNull
    public Collection<PS> getLinkedProjectsSettings() {
        return linkedProjectsSettings.values();
    }
}
