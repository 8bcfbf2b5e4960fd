/*
 * Handles OK in the folder chooser by writing the chosen folder into the path field, with the
 * selected sample's full name appended when a sample is selected.
 */
package com.telsaria.studio.ui.pm.sample;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.RepositoryInfo;
import com.telsaria.studio.ui.projectprops.FolderBrowseWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

import java.nio.file.Paths;

class PathChooserSelectListener implements Button.ClickListener {

    final FolderBrowseWindow chooser;
    final ShowPathChooserTask parentTask;

    PathChooserSelectListener(ShowPathChooserTask parentTask, FolderBrowseWindow chooser) {
        this.parentTask = parentTask;
        this.chooser = chooser;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String selectedPath = chooser.getSelectedPath();
        // A null or empty selection leaves the field unchanged.
        if (!Strings.isNullOrEmpty(selectedPath)) {
            Object sampleId = parentTask.window.sampleTable.getValue();
            if (sampleId == null) {
                parentTask.window.pathField.setValue(selectedPath);
                return;
            }

            BeanItem<RepositoryInfo> item = parentTask.window.sampleContainer.getItem(sampleId);
            final RepositoryInfo repositoryInfo = (RepositoryInfo) item.getBean();
            // For example, chosen folder /w and full name demo give /w/demo.
            parentTask.window.pathField.setValue(Paths.get(selectedPath, repositoryInfo.getFullName()).toString());
        }
    }
}
