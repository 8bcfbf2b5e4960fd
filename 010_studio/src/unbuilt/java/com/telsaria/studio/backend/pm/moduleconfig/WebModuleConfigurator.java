/*
 * Keeps the web module and its app properties in step with the project model through model entity
 * events. When the web client change is reported and the project has a web client, it sets up the
 * module, reloads properties, reads the Spring context files, merges property values from the base
 * projects in dependency order and posts a notification. A change to the base projects alone only
 * re-merges. When the web client is switched off, it removes the "web" module and notifies
 * subscribers. Exceptions are posted as error events.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.pm.ProjectService;
import com.telsaria.studio.common.events.AnnotatedObjectHolder;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.PropertiesConfiguration;

public class WebModuleConfigurator extends ModuleConfigurator {

    public WebModuleConfigurator(Project project, EventHub eventBus, ProjectFileService fileSaver,
                                 WebAppProperties webAppProperties, ProjectService projectService, AppPropertiesFacade facade) {
        super(project, project.findModule(WebModule.class), fileSaver, webAppProperties, eventBus, projectService, facade);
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

            if (project.isWebClient()) {
                // Looked up again here, because the module may have been created by setup after
                // this object was built.
                module = project.findModule(WebModule.class);
                if (module == null) {
                    throw new IllegalStateException("No web module in the project");
                }
                if (tracker.hasChange("webClient")) {
                    projectService.setupWebModule(project, facade);
                    // The reload must come before the next two calls, which read Spring config
                    // names and old property values from this source.
                    appProperties.reload();

                    loadSpringConfigs(module);

                    // Runs after setup, so the module and its properties file can be found.
                    updateAppProperties();

                    eventBus.post(new AnnotatedObjectHolder(this));
                } else if (tracker.hasChange("ownBaseProjects")) {
                    updateAppProperties();
                }
            } else if (tracker.hasChange("webClient")) {
                // Only the web client flag turning off leads to removal.
                projectService.removeModule(project, "web");

                eventBus.post(new AnnotatedObjectHolder(this));
            }

        } catch (Exception e) {
            // Covers missing modules, setup failures and failed saves alike.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Override
    protected void applyProperties(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.dispatcherSpringContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.metadataConfig", existingModuleFile);
        mergeProperty(properties, "cuba.viewsConfig", existingModuleFile);
        mergeProperty(properties, "cuba.windowConfig", existingModuleFile);
        // A single menu config value is kept as it is. Only zero or several values go through the
        // merge.
        if (appProperties.getValues("cuba.menuConfig").size() != 1) {
            mergeProperty(properties, "cuba.menuConfig", existingModuleFile);
        }
        mergeProperty(properties, "cuba.permissionConfig", existingModuleFile);
        // Message pack names are checked as dotted packages rather than as file paths.
        mergeProperty(properties, "cuba.mainMessagePack", messagePackFile);
        mergeProperty(properties, "cuba.creditsConfig", existingModuleFile);
        mergeProperty(properties, "cuba.persistenceConfig", existingModuleFile);
    }

    @Override
    protected String getScopedProperty(BaseProject baseProject, String property) {
        return baseProject.getProperty(BaseProject.PropertyScope.WEB, property);
    }
}
