/*
 * Reacts to project change events for the core module. When the "core" flag is switched on it
 * creates the module's files, reloads the core properties loader and registers the module's Spring
 * context config. When the flag is switched off it removes the module directory. start and stop
 * attach it to and detach it from the event engine, and the two overrides give the inherited
 * updater the core property list and CORE-scoped base project values.
 */
package com.telsaria.studio.backend.pm.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Keeps the core module's app properties in step with project changes, and creates or removes
 * the module when the "core" flag changes.
 */
public class CoreAppPropertiesUpdater extends AbstractAppPropertiesUpdater {

    public CoreAppPropertiesUpdater(Project project, EventEngine eventEngine,
                                      FileProc fileProc, ProjectCreator projectCreator,
                                      CoreAppPropertiesLoader appPropertiesLoader,
                                      AppPropertiesFacade appPropertiesFacade) {
        // The module may not exist yet, so this can be null. onProjectChanged fetches it again.
        super(project, project.getModuleOrNull(Module.Core.class), fileProc,
                appPropertiesLoader, eventEngine, projectCreator, appPropertiesFacade);
    }

    @PostConstruct
    public void start() {
        // Until this runs, no ProjectChangeEvent reaches onProjectChanged.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        // Without this, a destroyed updater would keep receiving project events.
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        // Failures are posted as ExceptionEvent rather than thrown into the event bus.
        try {
            Changes changes = event.getChanges();

            if (project.isCore()) {
                // The module is read again on each event because the value from the constructor
                // may be null. It must already be in the project model at this point, before its
                // files are created below.
                module = project.getModuleOrNull(Module.Core.class);

                if (module == null)
                    throw new IllegalStateException("No core module in the project");

                // On a core project a changed flag means core was just switched on. The files are
                // created first, then the loader reloads and the Spring context config is
                // registered.
                if (changes.isChanged("core")) {
                    projectCreator.createCoreModule(project, appPropertiesFacade);
                    appPropertiesLoader.load();
                    registerSpringContextConfig(module);
                }
                // If only "ownBaseProjects" changed, creation is skipped and update runs alone.
                // Switching "core" on runs creation and then update.
                if (changes.isChanged("ownBaseProjects") || changes.isChanged("core")) {
                    update();
                }
            } else {
                // The project is not core here, so a changed flag means core was switched off.
                if (changes.isChanged("core")) {
                    projectCreator.removeModuleDir(project, "core");
                }
            }
        } catch (Exception e) {
            // A step that throws ends this event's handling. For example, a failed
            // createCoreModule leaves load, registration and update undone.
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    @Override
    protected void updateProperties(PropertiesConfiguration properties) {
        // Each call pairs a core property with the predicate used to check its values.
        // mainMessagePack names a message pack, not a file, so it gets the message pack predicate.
        updateProperty(properties, "cuba.springContextConfig", ownFilePredicate);
        updateProperty(properties, "cuba.remotingSpringContextConfig", ownFilePredicate);
        updateProperty(properties, "cuba.metadataConfig", ownFilePredicate);
        updateProperty(properties, "cuba.viewsConfig", ownFilePredicate);
        updateProperty(properties, "cuba.persistenceConfig", ownFilePredicate);
        updateProperty(properties, "cuba.mainMessagePack", ownMessagePackPredicate);
    }

    @Override
    protected String getBaseProjectAppProperty(BaseProject baseProject, String name) {
        // Base project values for these properties come from the base project's CORE scope.
        return baseProject.getProperty(BaseProject.PropertyScope.CORE, name);
    }
}
