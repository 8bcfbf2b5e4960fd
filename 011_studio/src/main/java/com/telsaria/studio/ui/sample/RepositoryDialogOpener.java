/*
 * Opens a workspace browse window for the owning sample layout. When the window's OK button is
 * clicked, the attached listener copies the chosen folder into the layout's path field.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.telsaria.studio.ui.project.DirectoryChangeListener;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;

class RepositoryDialogOpener implements Runnable {
  final SampleProjectLayout owner;

  RepositoryDialogOpener(SampleProjectLayout owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    WorkspaceBrowseWindow workspaceWindow = new WorkspaceBrowseWindow(owner.msg, owner.app, owner.config);
    workspaceWindow.setTreeChangeListener(new DirectoryChangeListener(workspaceWindow, null));

    owner.app.showWindow(workspaceWindow);

    workspaceWindow.addOkClickListener(new ChooseDirectoryClickListener(this, workspaceWindow));
  }
}
