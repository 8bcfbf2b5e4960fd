/*
 * Starts opening a project. It shows a progress dialog on the calling thread, then gives the slow
 * open to a new single-thread executor that runs an OpenProjectJob, which closes the dialog when
 * it finishes.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.Project;

import java.util.concurrent.ExecutorService;

public class OpenProjectTask implements Runnable {

    final Project project;
    final ProjectSelectionScreen owner;

    public OpenProjectTask(ProjectSelectionScreen owner, Project project) {
        this.owner = owner;
        this.project = project;
    }

    @Override
    public void run() {

        owner.showProgressDialog();

        // A new executor is created on every run. The job receives it and shuts it down itself.
        ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ProjectSelectionScreenExecutor");
        executor.submit(new OpenProjectJob(this, executor));
    }

}
