/*
 * Keeps the core module and its app properties in step with the project model by listening for
 * model entity events on the event hub. When the core change is reported on a core project, it
 * sets the module up, reloads properties, reads the Spring context files and merges property
 * values from the base projects. When only the base projects change, it merges the properties
 * again. When the project stops being core, it removes the module. Any exception is posted as an
 * error event instead of being thrown.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.pm.ProjectService;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.SimpleObjectHolder;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.PropertiesConfiguration;

public class CoreModuleConfigurator extends ModuleConfigurator {

    public CoreModuleConfigurator(Project project, EventHub eventBus, ProjectFileService fileSaver, AppProperties appProperties,
                                  ProjectService projectService, AppPropertiesFacade facade) {
        // Here the module is null when the project has no core module yet; onProjectEvent looks it
        // up again.
        super(project, project.findModule(CoreModule.class), fileSaver, appProperties, eventBus, projectService, facade);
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

            if (project.isCore()) {
                // Looked up on every event, because setup may have added the module after this
                // object was built.
                module = project.findModule(CoreModule.class);
                if (module == null) {
                    throw new IllegalStateException("No core module in the project");
                }
                // If both "core" and "ownBaseProjects" changed, only this branch runs, and it
                // already calls updateAppProperties.
                if (tracker.hasChange("core")) {
                    projectService.setupCoreModule(project, facade);
                    // Reload comes first, so loadSpringConfigs and the merge read the property
                    // values as they stand after setup.
                    appProperties.reload();

                    loadSpringConfigs(module);

                    updateAppProperties();

                    // Tells other subscribers that this configurator has set up or changed the
                    // module.
                    eventBus.post(new SimpleObjectHolder(this));
                } else if (tracker.hasChange("ownBaseProjects")) {
                    updateAppProperties();
                }
            } else if (tracker.hasChange("core")) {
                projectService.removeModule(project, "core");

                eventBus.post(new SimpleObjectHolder(this));
            }

        } catch (Exception e) {
            // Every exception from the steps above ends here. The event bus caller never sees it;
            // ErrorEvent subscribers do.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Override
    protected void applyProperties(PropertiesConfiguration properties) {
        // For each of the four properties, an old value entry is kept only if it names a file that
        // exists in some module.
        mergeProperty(properties, "cuba.springContextConfig", existingModuleFile);
        mergeProperty(properties, "cuba.persistenceConfig", existingModuleFile);
        mergeProperty(properties, "cuba.metadataConfig", existingModuleFile);
        mergeProperty(properties, "cuba.viewsConfig", existingModuleFile);
    }

    @Override
    protected String getScopedProperty(BaseProject baseProject, String property) {
        return baseProject.getProperty(BaseProject.PropertyScope.CORE, property);
    }
}
