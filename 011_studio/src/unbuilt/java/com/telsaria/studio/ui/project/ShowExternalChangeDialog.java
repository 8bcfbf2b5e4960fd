/*
 * Deferred task that shows an options dialog with the page's externally-changed message and its
 * close and ignore labels, all looked up in the page's messages. The answer is handed to
 * ExternalChangeListener.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

class ShowExternalChangeDialog
    implements Runnable {
    final ProjectPropertiesPage owner;

    public void run() {
        owner.app.showOptionDialog(owner.messages.getMessage("ProjectPropertiesPage.changedExternally"), owner.messages.getMessage("ProjectPropertiesPage.changedExternally.close"), owner.messages.getMessage("ProjectPropertiesPage.changedExternally.ignore"), new ExternalChangeListener(this));
    }

    ShowExternalChangeDialog(ProjectPropertiesPage owner) {
        this.owner = owner;
    }
}
