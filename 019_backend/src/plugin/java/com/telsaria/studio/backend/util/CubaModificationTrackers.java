package com.telsaria.studio.backend.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.ModificationTracker;

/**
 * Modification trackers that cached project metadata depends on.
 */
public final class CubaModificationTrackers {

    private CubaModificationTrackers() {
    }

    /**
     * Advances whenever the project's structure is updated (modules, dependencies and source roots,
     * as after a project sync), so values cached against it are recomputed after such an update.
     */
    public static ModificationTracker getProjectUpdateTracker(Project project) {
        return ProjectRootModificationTracker.getInstance(project);
    }
}
