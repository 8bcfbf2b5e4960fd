/*
 * Copies the folder chosen in the new-project window into the sample window's path field when OK
 * is clicked, appending the selected sample's full name as a subfolder when a sample is selected.
 */
package com.telsaria.studio.ui.pm.sample;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.SampleProject;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

import java.nio.file.Paths;

class OpenClickListener implements Button.ClickListener {
    final NewProjectWindow creationWindow;
    final NewProjectTask owner;

    OpenClickListener(NewProjectTask newProjectTask, NewProjectWindow creationWindow) {
        this.owner = newProjectTask;
        this.creationWindow = creationWindow;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String path = creationWindow.getSelectedPath();
        // A null or empty path leaves the field as it was; with path /work and sample name demo,
        // Paths.get yields /work/demo on a Unix-style file system.
        if (!Strings.isNullOrEmpty(path)) {
            Object selected = owner.window.samplesTable.getValue();
            if (selected == null) {
                owner.window.pathField.setValue(path);
            } else {
                BeanItem item = owner.window.samplesContainer.getItem(selected);
                String sampleName = ((SampleProject) item.getBean()).getFullName();
                owner.window.pathField.setValue(Paths.get(path, sampleName).toString());
            }
        }
    }
}
