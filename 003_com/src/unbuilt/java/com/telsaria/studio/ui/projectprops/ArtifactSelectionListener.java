/*
 * Fills the dialog's coordinate field when a project is picked in its combo box, using that
 * project's descriptor and build script. A cleared selection writes "::". If the artifact name or
 * the group and version cannot be found, an error is shown and the field keeps its old value.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Project;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ArtifactSelectionListener implements Property.ValueChangeListener {
    final GavInputDialog dialog;

    ArtifactSelectionListener(GavInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The cast relies on the combo box holding only Project items, as added by
        // populateComponents.
        Project component = (Project) event.getProperty().getValue();
        if (component == null) {
            dialog.setGavFromParts("", "", "");
            return;
        }

        String artifactName = dialog.findArtifactName(component);
        if (StringUtils.isBlank(artifactName)) {
            dialog.app.showError(dialog.messages.getMessage("DownloadDescriptorDialog.failedParseArtifactName"));
            return;
        }

        // This is checked after the artifact name, so a missing name is the error reported first.
        Pair<String, String> groupVersion = dialog.findGroupAndVersion(component);
        if (groupVersion == null) {
            dialog.app.showError(dialog.messages.getMessage("DownloadDescriptorDialog.failedParseArtifactGroupAndVersion"));
            return;
        }

        dialog.setGavFromParts(groupVersion.first, artifactName, groupVersion.second);
    }
}
