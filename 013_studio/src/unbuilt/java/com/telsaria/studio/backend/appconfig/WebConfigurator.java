/*
 * Keeps the web module's app.properties aligned with the base projects. Each SessionEvent that
 * reports a baseProjects change rewrites the file, and any exception is posted as an ErrorEvent.
 * The module is fixed at construction. configure merges the same properties as the desktop
 * configurator plus the dispatcher Spring context config, and takes base values from each base
 * project's WEB platform properties.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.AppMenuConfigStore;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.Platform;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.PropertiesConfiguration;

public class WebConfigurator extends ModuleConfigurator {

    private EventHub eventBus;

    public WebConfigurator(Project project, EventHub eventBus,
                           ProjectFileManager fileWriter,
                           AppMenuConfigStore settings) {
        // getModule is called once here; onProjectChanged does not look the module up again, so
        // updateProperties always uses this instance.
        super(project, project.getModule(WebModule.class), fileWriter, settings);
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void init() {
        // Without this registration onProjectChanged never runs and the file is never rewritten.
        eventBus.register(this);
    }

    @Subscribe
    public void onProjectChanged(SessionEvent event) {
        try {
            BeanChangeTracker bct = event.getChangeTracker();

            // Only a baseProjects change triggers a rewrite; other project changes leave the file
            // alone.
            if (bct.isChanged("baseProjects")) {
                updateProperties();
            }
        } catch (Exception ex) {
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    @Override
    protected void configure(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.dispatcherSpringContextConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.metadataConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.viewsConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.windowConfig", fileExistsFilter);

        // When settings hold exactly one menuConfig value, the property is skipped, so both the
        // file and settings keep that value; zero or several values are merged.
        if (settings.getValues("cuba.menuConfig").size() != 1)
            mergeProperty(properties, "cuba.menuConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.permissionConfig", fileExistsFilter);
        // This is a package name, so it is filtered by the presence of messages.properties under
        // that package rather than as a file path.
        mergeProperty(properties, "cuba.mainMessagePack", bundleExistsFilter);
        mergeProperty(properties, "cuba.creditsConfig", fileExistsFilter);
        configurePersistence(properties);
    }

    protected void configurePersistence(PropertiesConfiguration properties) {
        String version = project.getBaseProjectsGroup();
        // persistenceConfig is merged only for base project groups that isPlatformAboveFive0
        // accepts; otherwise the value already in the file is kept.
        if(VersionUtils.isPlatformAboveFive0(version))
            mergeProperty(properties, "cuba.persistenceConfig", fileExistsFilter);
    }

    @Override
    protected String resolveValue(BaseProject baseProjectProperties, String propertyName) {
        return baseProjectProperties.getPlatformProperty(Platform.WEB, propertyName);
    }

}
