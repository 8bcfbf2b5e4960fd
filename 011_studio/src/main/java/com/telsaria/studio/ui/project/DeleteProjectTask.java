/*
 * Deferred step of a delete click: asks the screen to remove the project that the originating
 * listener holds.
 */
package com.telsaria.studio.ui.project;

class DeleteProjectTask implements Runnable {
    final DeleteProjectListener listener;

    DeleteProjectTask(DeleteProjectListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.generator.screen.removeProject(listener.project);
    }
}
