/*
 * Keeps the portal module and its app properties in step with the project model through model
 * entity events. When the portal change is reported on a portal project, it sets up the module
 * using the anonymous session id from the session properties, reloads properties and reads the
 * Spring context files. A portal change or a change to the base projects then triggers a merge of
 * property values. Unlike the other configurators, it posts no notification after setup or
 * removal. Exceptions become error events.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.ScreenProperties;
import com.telsaria.studio.backend.pm.ProjectService;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.PropertiesConfiguration;

public class PortalModuleConfigurator extends ModuleConfigurator {

    /**
     * Read only for the anonymous session id passed to portal setup.
     */
    private AppProperties sessionProps;

    public PortalModuleConfigurator(Project project, EventHub eventBus, ProjectFileService fileSaver, ProjectService projectService,
                                    ScreenProperties appProperties, AppProperties sessProps, AppPropertiesFacade facade) {
        super(project, project.findModule(PortalModule.class), fileSaver, appProperties, eventBus, projectService, facade);
        this.sessionProps = sessProps;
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

            if (project.isPortal()) {
                module = project.findModule(PortalModule.class);
                if (module == null) {
                    throw new IllegalStateException("No portal module in the project");
                }
                if (tracker.hasChange("portal")) {

                    // Read before setup, since setup takes it as an argument.
                    String anonymousSessionId = sessionProps.getValue("cuba.anonymousSessionId");
                    projectService.setupPortalModule(project, anonymousSessionId, facade);
                    appProperties.reload();

                    loadSpringConfigs(module);
                }
                // Both the setup path and a change to the base projects alone reach the merge. If
                // both changed, it runs once.
                if (tracker.hasChange("ownBaseProjects") || tracker.hasChange("portal")) {
                    updateAppProperties();
                }
            } else if (tracker.hasChange("portal")) {
                // Removes the "portal" module when the portal flag turns off.
                projectService.removeModule(project, "portal");
            }

        } catch (Exception e) {
            // Any failure above is posted instead of thrown, so the bus delivery carries on.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Override
    protected void applyProperties(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.dispatcherSpringContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.metadataConfig", existingModuleFile);
        mergeProperty(properties, "cuba.viewsConfig", existingModuleFile);
        // Old message pack entries are kept only if a messages.properties file for that package
        // exists in some module.
        mergeProperty(properties, "cuba.mainMessagePack", messagePackFile);
        mergeProperty(properties, "cuba.persistenceConfig", existingModuleFile);
    }

    @Override
    protected String getScopedProperty(BaseProject baseProject, String property) {
        return baseProject.getProperty(BaseProject.PropertyScope.PORTAL, property);
    }
}
