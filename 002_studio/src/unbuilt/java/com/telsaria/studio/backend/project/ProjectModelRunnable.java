/*
 * Holds a project and a script node so that running it has the ProjectXmlReader read project info
 * and then build settings, in that order.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.model.Project;

class ProjectModelRunnable implements Runnable {

    /**
     * Project that both reader calls receive together with node.
     */
    final Project project;
    final ScriptNode node;

    final ProjectXmlReader builder;

    ProjectModelRunnable(ProjectXmlReader builder, Project project, ScriptNode node) {
        this.builder = builder;
        this.project = project;
        this.node = node;
    }

    @Override
    public void run() {
        builder.readProjectInfo(project, node);
        builder.readBuildSettings(project, node);
    }
}
