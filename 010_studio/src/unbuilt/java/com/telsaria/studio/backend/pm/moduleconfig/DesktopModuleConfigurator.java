/*
 * Keeps the desktop module and its app properties in step with the project model, reacting to
 * model entity events. When the desktop client change is reported and the project has a desktop
 * client, it sets up the module with the desktop settings, reloads properties, reads the Spring
 * context files, merges property values from the base projects and posts a notification. A change
 * to the base projects alone only re-merges properties. When the desktop client is switched off,
 * it removes the "desktop" module and notifies subscribers. Exceptions become error events.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppPropertyUtils;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppProperties2;
import com.telsaria.studio.backend.pm.ProjectService;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ObjectWrapper;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.PropertiesConfiguration;

public class DesktopModuleConfigurator extends ModuleConfigurator {

    /**
     * Passed only to module setup; it plays no part in merging properties.
     */
    private AppPropertyUtils desktopSettings;

    public DesktopModuleConfigurator(Project project, EventHub eventBus, ProjectFileService fileSaver,
                                     ProjectService projectService, AppProperties2 desktopAppProperties,
                                     AppPropertyUtils desktopSettings, AppPropertiesFacade facade) {

        super(project, project.findModule(DesktopModule.class), fileSaver, desktopAppProperties, eventBus, projectService, facade);
        this.desktopSettings = desktopSettings;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onProjectEvent(ModelEntityEvent event) {
        try {
            ChangeTracker tracker = event.getChanges();

            if (project.isDesktopClient()) {
                // Fetched again on each event, since the module can appear after construction.
                module = project.findModule(DesktopModule.class);
                if (module == null) {
                    throw new IllegalStateException("No desktop module in the project");
                }

                if (tracker.hasChange("desktopClient")) {
                    projectService.setupDesktopModule(project, desktopSettings, facade);
                    // Reloading before loadSpringConfigs and updateAppProperties makes both read
                    // the properties as setup left them.
                    appProperties.reload();

                    loadSpringConfigs(module);

                    updateAppProperties();

                    // Posted after the merge, so subscribers see the updated properties.
                    eventBus.post(new ObjectWrapper(this));
                } else if (tracker.hasChange("ownBaseProjects")) {
                    updateAppProperties();
                }
            } else if (tracker.hasChange("desktopClient")) {

                // Only a change of the desktop client flag leads to removal. Other events on a
                // non-desktop project do nothing.
                projectService.removeModule(project, "desktop");

                eventBus.post(new ObjectWrapper(this));
            }

        } catch (Exception e) {
            // Catches failures from setup, file reads and the properties save, so the handler
            // returns normally.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Override
    protected void applyProperties(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.metadataConfig", existingModuleFile);
        mergeProperty(properties, "cuba.viewsConfig", existingModuleFile);
        mergeProperty(properties, "cuba.windowConfig", existingModuleFile);
        // When exactly one menu config value is present, it is left untouched. Zero or several
        // values are merged like the other entries.
        if (appProperties.getValues("cuba.menuConfig").size() != 1) {
            mergeProperty(properties, "cuba.menuConfig", existingModuleFile);
        }
        mergeProperty(properties, "cuba.permissionConfig", existingModuleFile);
        // Message pack entries are dotted package names, not paths, so old entries are filtered by
        // the message pack check instead of the file check.
        mergeProperty(properties, "cuba.mainMessagePack", messagePackFile);
        mergeProperty(properties, "cuba.creditsConfig", existingModuleFile);
        mergeProperty(properties, "cuba.persistenceConfig", existingModuleFile);
    }

    @Override
    protected String getScopedProperty(BaseProject baseProject, String property) {
        return baseProject.getProperty(BaseProject.PropertyScope.DESKTOP, property);
    }
}
