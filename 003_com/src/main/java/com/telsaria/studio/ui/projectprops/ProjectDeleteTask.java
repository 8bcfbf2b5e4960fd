/*
 * A runnable that removes its listener's project through the owner screen when it runs.
 */
package com.telsaria.studio.ui.projectprops;

class ProjectDeleteTask implements Runnable {

    final ProjectDeleteClickListener listener;

    ProjectDeleteTask(ProjectDeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.generator.owner.removeProject(listener.project);
    }

}
