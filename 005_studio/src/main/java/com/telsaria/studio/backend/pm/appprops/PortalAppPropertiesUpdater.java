/*
 * Keeps the portal module and its application properties in step with the project by listening for
 * project change events. The handler works only while the instance is registered, which happens
 * after construction and is undone before destruction. When the project has a portal, a change to
 * the portal flag recreates the module, reloads its properties and registers its Spring context
 * config. When the portal is switched off, its module directory is removed. Any exception in the
 * handler is posted as an ExceptionEvent and not rethrown.
 */
package com.telsaria.studio.backend.pm.appprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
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

public class PortalAppPropertiesUpdater extends AbstractAppPropertiesUpdater {

    private CoreAppPropertiesLoader coreAppPropertiesLoader;

    public PortalAppPropertiesUpdater(Project project, EventEngine eventEngine,
                                      FileProc fileProc, ProjectCreator projectCreator,
                                      PortalAppPropertiesLoader appPropertiesLoader,
                                      CoreAppPropertiesLoader coreAppPropertiesLoader,
                                      AppPropertiesFacade appPropertiesFacade) {
        // The portal module may still be null here when the project has no portal, so the handler
        // looks it up again.
        super(project, project.getModuleOrNull(Module.Portal.class), fileProc,
                appPropertiesLoader, eventEngine, projectCreator, appPropertiesFacade);
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
    }

    @PostConstruct
    public void start() {
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        try {
            Changes changes = event.getChanges();

            if (project.isPortal()) {
                // The module is fetched again on each event because the portal may have been added
                // since construction.
                module = project.getModuleOrNull(Module.Portal.class);

                if (module == null)
                    throw new IllegalStateException("No portal module in the project");

                if (changes.isChanged("portal")) {
                    // The anonymous session id comes from the core module's properties and is
                    // handed to the new portal module.
                    String anonymousSessionId = coreAppPropertiesLoader.getProperty("cuba.anonymousSessionId");

                    projectCreator.createPortalModule(project, anonymousSessionId, appPropertiesFacade);
                    // Reloading here lets the later steps in this method work on the properties of
                    // the module just created.
                    appPropertiesLoader.load();
                    registerSpringContextConfig(module);
                }
                // Besides its own effect, a portal change also falls through to this update, so a
                // newly created module gets its properties updated too.
                if (changes.isChanged("ownBaseProjects") || changes.isChanged("portal")) {
                    update();
                }
            } else {
                if (changes.isChanged("portal")) {
                    projectCreator.removeModuleDir(project, "portal");
                }
            }
        } catch (Exception e) {
            // Failures are turned into events so that they do not escape into the event bus
            // dispatch.
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    @Override
    protected void updateProperties(PropertiesConfiguration properties) {
        // The main message pack uses its own predicate, and every other property here uses the
        // file predicate.
        updateProperty(properties, "cuba.springContextConfig", ownFilePredicate);
        updateProperty(properties, "cuba.dispatcherSpringContextConfig", ownFilePredicate);
        updateProperty(properties, "cuba.metadataConfig", ownFilePredicate);
        updateProperty(properties, "cuba.viewsConfig", ownFilePredicate);
        updateProperty(properties, "cuba.mainMessagePack", ownMessagePackPredicate);
        updateProperty(properties, "cuba.persistenceConfig", ownFilePredicate);
    }

    @Override
    protected String getBaseProjectAppProperty(BaseProject baseProject, String name) {
        // Base projects are read in the PORTAL scope, so only their portal-level values feed these
        // properties.
        return baseProject.getProperty(BaseProject.PropertyScope.PORTAL, name);
    }
}
