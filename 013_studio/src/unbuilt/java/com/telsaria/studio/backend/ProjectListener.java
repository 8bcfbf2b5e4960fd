/*
 * Callbacks ProjectManager invokes when a project opens, closes, or closes with a reason.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.model.Project;

public interface ProjectListener {

    void projectOpened(Project project);

    void projectClosed();

    void projectClosedWith(Project project, String reason);
}
