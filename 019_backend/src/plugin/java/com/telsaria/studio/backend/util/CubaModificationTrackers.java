package com.telsaria.studio.backend.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootModificationTracker;
import com.intellij.openapi.util.ModificationTracker;

/**
 * Modification trackers that cached project data depends on.
 */
public class CubaModificationTrackers {

    /**
     * Advances whenever the project's structure (modules, roots, libraries) is updated, as after a
     * re-import of the build.
     */
    public static ModificationTracker getProjectUpdateTracker(Project project) {
        return ProjectRootModificationTracker.getInstance(project);
    }
}
