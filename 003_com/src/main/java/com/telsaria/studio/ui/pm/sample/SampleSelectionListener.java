/*
 * Reacts to a change of the selected sample. It rebuilds the details area, enables the OK button
 * only for a valid sample, proposes a project path, and shows the path row only while something is
 * selected.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.common.model.GitSamplesInfo;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.nio.file.Paths;

class SampleSelectionListener implements Property.ValueChangeListener {

    final SampleProjectLayout window;

    SampleSelectionListener(SampleProjectLayout window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        // The info area holds its fixed first component plus at most one details panel, so
        // removing index 1 drops the previous sample's details before the new ones are added.
        if (window.infoContent.getComponentCount() == 2) {
            window.infoContent.removeComponent(window.infoContent.getComponent(1));
        }

        // The button is disabled first, so a cleared selection leaves it off.
        window.okBtn.setEnabled(false);
        if (value != null) {
            BeanItem<GitSamplesInfo.Sample> item = window.repoBeans.getItem(value);
            GitSamplesInfo.Sample repositoryInfo = item.getBean();

            VerticalLayout sampleInfo = window.createAdditionalInfo(repositoryInfo);

            window.infoContent.addComponent(sampleInfo);
            window.infoContent.setExpandRatio(sampleInfo, 1.0f);

            if (repositoryInfo.isValid()) {
                window.okBtn.setEnabled(true);
            } else {
                window.okBtn.setEnabled(false);
            }

            // The proposed path is the workspace path joined with the sample's full name; for
            // example, workspace /ws and full name demo give /ws/demo.
            Path projectPath = Paths.get(window.config.getWorkspacePath().toString(), repositoryInfo.getFullName());
            window.pathField.setValue(projectPath.toString());
        }

        window.pathLayout.setVisible(value != null);
    }
}
