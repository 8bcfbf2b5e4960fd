/*
 * When the platform field changes, rebuilds the list of selectable components for the chosen
 * ArtifactVersion. The panel's shared fields carry all the state. The previous selection is read
 * first and then carried over to matching projects in the new version. For a version not named
 * "platform", components of the matching "platform" release are also offered. For platform-group
 * versions, the server and client items can be removed.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.artifact.ArtifactVersion;
import com.telsaria.studio.common.model.artifact.BaseProject;
import com.telsaria.studio.common.model.artifact.ClientProject;
import com.telsaria.studio.common.model.artifact.Dependency;
import com.telsaria.studio.common.model.artifact.ServerProject;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ProjectsRefreshListener implements Property.ValueChangeListener {

    final ProjectPropertiesPanel panel;

    ProjectsRefreshListener(ProjectPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ArtifactVersion platformVersion = (ArtifactVersion) panel.platformField.getValue();
        // With no version chosen, the existing items and selection are left as they are.
        if (platformVersion == null) return;

        // The old selection is captured before the items are cleared, so earlier choices can be
        // matched again after the rebuild.
        Collection<BaseProject> selectedProjects = (Collection<BaseProject>) panel.componentsGroup.getValue();
        panel.componentsGroup.removeAllItems();

        List<BaseProject> selectedVal = new ArrayList<>();

        for (BaseProject baseProject : platformVersion.getBaseProjects()) {
            panel.componentsGroup.addItem(baseProject);
            // Required projects are always selected and disabled so the user cannot deselect them.
            if (baseProject.isRequired()) {
                selectedVal.add(baseProject);
                panel.componentsGroup.setItemEnabled(baseProject, false);
            }

            // Old and new versions hold different objects, so matching uses artifact group and
            // name. For example, an old selection with group g and name n reselects the new
            // version's g/n project. Dependency instances are never carried over, and the contains
            // check stops a required project from being added twice.
            for (BaseProject additionalProject : selectedProjects) {
                if (baseProject.getArtifactGroup().equals(additionalProject.getArtifactGroup())
                        && baseProject.getName().equals(additionalProject.getName())
                        && !selectedVal.contains(baseProject)
                        && !(baseProject instanceof Dependency)) {
                    selectedVal.add(baseProject);
                }
            }
        }

        // Set once after the loop, so the group gets the whole new selection in one value change.
        panel.componentsGroup.setValue(selectedVal);

        if (!"platform".equals(platformVersion.getName())) {
            ArtifactVersion globalPlatformVersion = null;
            // Searches the versions in the project's repository for the "platform" release whose
            // version equals this version's platformVersion. The first match wins.
            List<ArtifactVersion> artifactVersions = panel.platformVersions.findVersions(panel.project.getRepository());
            for (ArtifactVersion version : artifactVersions) {
                if ("platform".equals(version.getName())
                        && version.getVersion().equals(platformVersion.getPlatformVersion())) {
                    globalPlatformVersion = version;
                    break;
                }
            }
            if (globalPlatformVersion != null) {
                // Collects everything the current version's projects depend on. Those components
                // are not offered again from the platform release.
                Set<BaseProject> dependencies = new HashSet<>();
                for (BaseProject project : platformVersion.getBaseProjects()) {
                    dependencies.addAll(project.getDependsOn());
                }
                for (BaseProject globalComponent : globalPlatformVersion.getBaseProjects()) {
                    if (!dependencies.contains(globalComponent)) {
                        // These extra items are only added, not selected.
                        panel.componentsGroup.addItem(globalComponent);
                    }
                }
            }
        }

        if (ProjectGroups.isPlatformGroup(platformVersion)) {
            boolean selectServer = true;
            // When nothing was selected before, the project's default selection decides whether a
            // server project is wanted.
            for (BaseProject baseProject : selectedProjects.isEmpty() ? panel.project.getDefaultSelection() : selectedProjects) {
                if (ServerProject.class.isAssignableFrom(baseProject.getClass())) {
                    selectServer = false;
                    break;
                }
            }
            if (selectServer) {
                BaseProject serverProject = platformVersion.getBaseProject(ServerProject.class);
                // Removes the server item when neither the old selection nor the default includes
                // a ServerProject subtype.
                panel.componentsGroup.removeItem(serverProject);
            }

            // The client check runs only outside the primary context. It uses the same rule and
            // falls back to the default selection in the same way.
            if (!panel.projectContext.isPrimaryContext()) {
                boolean selectClient = true;
                for (BaseProject baseProject : selectedProjects.isEmpty() ? panel.project.getDefaultSelection() : selectedProjects) {
                    if (ClientProject.class.isAssignableFrom(baseProject.getClass())) {
                        selectClient = false;
                        break;
                    }
                }
                if (selectClient) {
                    BaseProject clientProject = platformVersion.getBaseProject(ClientProject.class);
                    panel.componentsGroup.removeItem(clientProject);
                }
            }
        }
    }
}
