/*
 * Keeps the core module's app.properties in line with the project's base projects. Once registered
 * on the event hub, each SessionEvent that reports a baseProjects change calls updateProperties,
 * which loads the file, merges four config properties and saves it. Base values come from each
 * base project's CORE platform properties.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.ProjectProperties;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.Platform;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.PropertiesConfiguration;

public class CoreConfigurator extends ModuleConfigurator {

    private EventHub eventBus;

    public CoreConfigurator(Project project, EventHub eventBus, ProjectFileManager fileWriter, ProjectProperties settings) {
        // The core module is fixed here and never looked up again, unlike in the desktop and
        // portal configurators.
        super(project, project.getModule(CoreModule.class), fileWriter, settings);
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void init() {
        // Must run before any events are expected; without registration onProjectChanged never
        // fires and the file is never updated.
        eventBus.register(this);
    }

    @Subscribe
    public void onProjectChanged(SessionEvent event) {
        // Unlike the web, desktop and portal configurators, this handler does not catch
        // exceptions, so a failure in updateProperties is not turned into an ErrorEvent here.
        BeanChangeTracker bct = event.getChangeTracker();

        if (bct.isChanged("baseProjects")) {
            updateProperties();
        }
    }

    @Override
    protected void configure(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.persistenceConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.metadataConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.viewsConfig", fileExistsFilter);
    }

    @Override
    protected String resolveValue(BaseProject baseProjectProperties, String propertyName) {
        return baseProjectProperties.getPlatformProperty(Platform.CORE, propertyName);
    }
}
