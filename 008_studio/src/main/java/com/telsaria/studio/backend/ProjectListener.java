/*
 * Callbacks fired as a project is opened, closed, or saved under a new name.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.model.Project;

public interface ProjectListener {

    void onProjectOpened(Project project);

    void onProjectClosed();

    void onProjectSaveAs(Project project, String name);
}
