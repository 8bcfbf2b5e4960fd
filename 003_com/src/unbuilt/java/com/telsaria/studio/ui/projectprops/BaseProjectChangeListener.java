/*
 * Rebuilds the component checklist whenever a different base project set is chosen in the
 * properties panel. Options come from the set's projects: required ones are checked and locked,
 * and earlier choices are carried over when artifact group and name match. For a non-platform set,
 * platform projects that none of the set's projects depend on are offered as extra options. The
 * database settings groups are then refreshed, and for supported sets the GUI and core options may
 * be dropped, depending on what was checked before.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;

class BaseProjectChangeListener implements Property.ValueChangeListener {

    final MainProjectPropertiesPanel form;

    BaseProjectChangeListener(MainProjectPropertiesPanel form) {
        this.form = form;
    }

    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        com.telsaria.studio.common.model.base.BaseProjectSet baseProjects = (com.telsaria.studio.common.model.base.BaseProjectSet) form.baseProjectSelect.getValue();
        // If no set is chosen, the checklist is left exactly as it is.
        if (baseProjects == null) return;

        // The current choice is captured before the options are removed, so it can be carried over
        // to the rebuilt list.
        Collection selectedModules = (Collection) form.componentOptions.getValue();
        form.componentOptions.removeAllItems();
        List<com.telsaria.studio.common.model.base.BaseProject> required = new ArrayList<com.telsaria.studio.common.model.base.BaseProject>();
        for (com.telsaria.studio.common.model.base.BaseProject prj : baseProjects.getBaseProjects()) {
            form.componentOptions.addItem(prj);
            // Required projects are pre-checked and disabled, so the user cannot uncheck them.
            if (prj.isRequired()) {
                required.add(prj);
                form.componentOptions.setItemEnabled(prj, false);
            }
            // A project stays checked when a previously checked module has the same artifact group
            // and name. Addon projects are not carried over by this match.
            for (Object selectedModule : selectedModules) {
                if (!prj.getArtifactGroup().equals(((com.telsaria.studio.common.model.base.BaseProject) selectedModule).getArtifactGroup()))
                    continue;
                if (!prj.getName().equals(((com.telsaria.studio.common.model.base.BaseProject) selectedModule).getName()))
                    continue;

                if (!required.contains(prj) && !(prj instanceof com.telsaria.studio.common.model.base.AddonProject))
                    required.add(prj);
            }
        }
        // The list holds the required projects plus the carried-over ones, and it replaces the
        // whole selection.
        form.componentOptions.setValue(required);

        // Extra platform modules are offered only when the chosen set is not the platform itself.
        if (!"platform".equals(baseProjects.getName())) {
            com.telsaria.studio.common.model.base.BaseProjectSet part = null;
            // Picks the first platform set whose version equals the chosen set's platform version.
            // If none matches, no extra options are added.
            for (com.telsaria.studio.common.model.base.BaseProjectSet platform : form.projectsRepo.findPlatforms(form.project, form.project.getCubaRepositoryNN())) {
                if ("platform".equals(platform.getName()) && platform.getVersion().equals(baseProjects.getPlatformVersion())) {
                    part = platform;
                    break;
                }
            }

            if (part != null) {
                // Platform projects already pulled in as a dependency of the set are left out. The
                // rest are added after setValue, so they start unchecked.
                Set<com.telsaria.studio.common.model.base.BaseProject> dependencies = new HashSet<>();
                for (com.telsaria.studio.common.model.base.BaseProject bp : baseProjects.getBaseProjects()) {
                    dependencies.addAll(bp.getDependsOn());
                }

                for (com.telsaria.studio.common.model.base.BaseProject prt : part.getBaseProjects()) {
                    if (!dependencies.contains(prt))
                        form.componentOptions.addItem(prt);
                }
            }
        }

        // The database settings are refreshed on every non-null change, before the supported-set
        // check.
        form.dbSettingsPanel.setGroups(BaseProjectVersions.groupsOf(baseProjects));
        if (BaseProjectVersions.isSupported(baseProjects)) {
            boolean guiSelected = true;
            // When nothing was checked before, the project's default modules decide instead.
            // guiSelected stays true only if none of them is a GuiProject, and in that case the
            // GUI option is removed.
            for (Object obj : selectedModules.isEmpty() ? form.project.getDefaultModules() : selectedModules) {
                if (com.telsaria.studio.common.model.base.GuiProject.class.isAssignableFrom(obj.getClass())) {
                    guiSelected = false;
                    break;
                }
            }
            if (guiSelected) {
                com.telsaria.studio.common.model.base.BaseProject guiModule = baseProjects.findProject(com.telsaria.studio.common.model.base.GuiProject.class);
                form.componentOptions.removeItem(guiModule);
            }

            // When not offline, the same test is run for CoreProject, reusing the flag, and the
            // core option is removed when no core module was checked.
            if (!form.environment.isOffline()) {
                guiSelected = true;
                for (Object obj : selectedModules.isEmpty() ? form.project.getDefaultModules() : selectedModules) {
                    if (com.telsaria.studio.common.model.base.CoreProject.class.isAssignableFrom(obj.getClass())) {
                        guiSelected = false;
                        break;
                    }
                }
                if (guiSelected) {
                    com.telsaria.studio.common.model.base.BaseProject coreModule = baseProjects.findProject(com.telsaria.studio.common.model.base.CoreProject.class);
                    form.componentOptions.removeItem(coreModule);
                }
            }
        }
    }

}
