/*
 * Callbacks a ProjectController sends when a project opens, closes or is closing.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.model.Project;

public interface ProjectListener {

    void projectOpened(Project project);

    void projectClosed();

    void projectClosing(Project project, String path);
}
