/*
 * Handles the OK click of the workspace browse dialog by writing a target path into the layout's
 * path field. With no sample row selected, the chosen folder is written alone; otherwise it is
 * joined with the selected sample's full name.
 */
package com.telsaria.studio.ui.sample;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

import java.nio.file.Paths;

class ChooseDirectoryClickListener implements Button.ClickListener {
  final WorkspaceBrowseWindow dialog;
  final RepositoryDialogOpener owner;

  ChooseDirectoryClickListener(RepositoryDialogOpener owner, WorkspaceBrowseWindow dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }

  @Override
  public void buttonClick(Button.ClickEvent event) {
    String directory = dialog.getSelectedFolder();

    // A null or empty folder selection leaves the path field unchanged.
    if (!Strings.isNullOrEmpty(directory)) {
      Object itemId = owner.owner.samplesTable.getValue();

      if (itemId == null) {
        owner.owner.pathField.setValue(directory);
        return;
      }

      BeanItem<GitSamplesInfo.Sample> item = owner.owner.repoBeans.getItem(itemId);
      String name = item.getBean().getFullName();

      // For example, folder /work and full name demo-app give /work/demo-app.
      owner.owner.pathField.setValue(Paths.get(directory, name).toString());
    }
  }
}
