// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil (not in
// kotlin-compiler): finds a child of a project data node by key, gives an external system's settings
// of a project (Gradle's, the one this host knows), a module's linked external project path (none
// here) and a path in the '/' form.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ExternalSystemApiUtil {
    private ExternalSystemApiUtil() {
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> DataNode<T> find(@NotNull DataNode<?> node, @NotNull Key<T> key) {
        for (DataNode<?> child : node.getChildren()) {
            if (key.equals(child.getKey())) {
                return (DataNode<T>) child;
            }
        }
        return null;
    }

    @NotNull
    public static AbstractExternalSystemSettings getSettings(@NotNull Project project, @NotNull ProjectSystemId externalSystemId) {
        if (!GradleConstants.SYSTEM_ID.toString().equals(externalSystemId.toString())) {
            throw new IllegalArgumentException("No settings for the external system " + externalSystemId);
        }
        return GradleSettings.getInstance(project);
    }

    /** The host's modules record no linked external project (the core's Module has no options). */
    @Nullable
    public static String getExternalProjectPath(@Nullable Module module) {
        return null;
    }

    @Nullable
    public static String normalizePath(@Nullable String s) {
        return s == null ? null : s.replace('\\', '/');
    }
}
