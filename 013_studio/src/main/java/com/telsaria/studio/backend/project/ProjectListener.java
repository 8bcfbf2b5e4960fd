/*
 * Callback for code that must react when a project is saved, created or removed.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.Project;

public interface ProjectListener {
    public void onProjectChanged(Project project);
}
