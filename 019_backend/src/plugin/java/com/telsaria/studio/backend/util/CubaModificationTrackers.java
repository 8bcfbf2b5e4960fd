package com.telsaria.studio.backend.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.ModificationTracker;

import org.jetbrains.annotations.NotNull;

/**
 * Modification trackers shared by the project's cached values.
 */
public class CubaModificationTrackers {

    private CubaModificationTrackers() {
    }

    /**
     * Advances whenever the project is updated: an update (a Gradle import or a change of the
     * modules and their libraries) changes the project roots, so values cached against this
     * tracker are computed again after it.
     */
    @NotNull
    public static ModificationTracker getProjectUpdateTracker(@NotNull Project project) {
        return ProjectRootModificationTracker.getInstance(project);
    }
}
