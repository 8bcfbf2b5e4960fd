/*
 * Callback for the Gradle runner: when a run finishes, whether it succeeded or not, it passes the
 * stored changes and the builder of post-refresh Gradle tasks to the project writer's
 * doProjectChanged.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.events.Changes;

class ProjectWriterChangesCallback implements GradleRunner.SuccessIndependentCallback {
    final Changes changes;
    final StringBuilder postRefreshGradleTasks;
    final ProjectWriter projectWriter;

    ProjectWriterChangesCallback(ProjectWriter projectWriter, Changes changes, StringBuilder postRefreshGradleTasks) {
        this.projectWriter = projectWriter;
        this.changes = changes;
        this.postRefreshGradleTasks = postRefreshGradleTasks;
    }

    @Override
    public void onFinish() {
        projectWriter.doProjectChanged(changes, postRefreshGradleTasks);
    }
}
