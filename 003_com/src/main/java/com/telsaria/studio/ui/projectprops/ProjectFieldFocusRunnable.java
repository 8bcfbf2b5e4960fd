/*
 * Deferred action handed to checkSession by the save-button listener; when run, it opens the
 * owning screen's new-project window.
 */
package com.telsaria.studio.ui.projectprops;

class ProjectFieldFocusRunnable implements Runnable {
    final ProjectListSaveClickListener owner;

    ProjectFieldFocusRunnable(ProjectListSaveClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.getNewProjectWindow().show();
    }
}
