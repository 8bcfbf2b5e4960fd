/*
 * Fills the window's coordinates field when a project is picked in the combo, combining the
 * artifact name from the project's component descriptor with group and version from its build
 * script.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.ProjectInfo;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ProjectComboValueChangeListener implements Property.ValueChangeListener {
    final BaseProjectSelectionWindow window;

    ProjectComboValueChangeListener(BaseProjectSelectionWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ProjectInfo info = (ProjectInfo) event.getProperty().getValue();
        if (info == null) {
            // Clearing the combo writes three empty parts, which join to two bare colons.
            window.setCoordinates("", "", "");
            return;
        }

        String artifactName = window.findArtifactName(info);
        // On either lookup failure an error is shown and the field keeps its previous text, so
        // both parts must succeed before anything is written.
        if (StringUtils.isBlank(artifactName)) {
            window.app.showError(window.messages.getMessage("DownloadDescriptorDialog.failedParseArtifactName"));
            return;
        }

        Pair<String, String> groupAndVersion = window.findGroupAndVersion(info);
        if (groupAndVersion == null) {
            window.app.showError(window.messages.getMessage("DownloadDescriptorDialog.failedParseArtifactGroupAndVersion"));
            return;
        }

        window.setCoordinates(groupAndVersion.first, artifactName, groupAndVersion.second);
    }
}
