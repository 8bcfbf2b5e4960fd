/*
 * Callback that ProjectRegistry invokes on every save, creation or removal of a project.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.Project;

public interface ProjectListener {
    void onProjectChanged(Project project);
}
