/*
 * OK-button listener for the Gradle folder browser: it reads the selected folder and writes it
 * into the settings layout's gradlePathField.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class GradlePathPickListener implements Button.ClickListener {
    final WorkspaceBrowseWindow dialog;
    final GradlePathAction gradlePathAction;
    GradlePathPickListener(GradlePathAction gradlePathAction, WorkspaceBrowseWindow dialog) {
        this.gradlePathAction = gradlePathAction;
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String gradlePath = dialog.getSelectedFolder();
        // A null or blank selection leaves the field as it was, so confirming without choosing a
        // folder keeps the old path.
        if (StringUtils.isNotBlank(gradlePath)) {
            gradlePathAction.settingsLayout.gradlePathField.setValue(gradlePath);
        }
    }
}
