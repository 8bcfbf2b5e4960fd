package com.telsaria.studio.ui.project;

class ProjectOpenUiTask implements Runnable {
    final OpenProjectRunnable task;

    ProjectOpenUiTask(OpenProjectRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // If openProject returns false, the recent projects list is shown.
        if(!task.owner.screen.openProject(task.owner.project)){
            task.owner.screen.showRecentProjects();
        }
    }
}
