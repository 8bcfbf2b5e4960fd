/*
 * Keeps the portal module and its app.properties in step with the project when it has a portal. A
 * change to the portal flag first generates the portal using the anonymous session id from the
 * project settings, reloads the web settings and registers Spring service configs. A change to
 * either portal or baseProjects then rewrites the properties. Base values come from each base
 * project's PORTAL properties, and any exception is posted as an ErrorEvent. Unlike the desktop
 * configurator, this one does nothing when the project has no portal.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ProjectProperties;
import com.telsaria.studio.backend.config.WebModuleConfig;
import com.telsaria.studio.backend.project.ProjectGenerator;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.Platform;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.PropertiesConfiguration;

public class PortalConfigurator extends ModuleConfigurator {

    private EventHub eventBus;
    private ProjectGenerator portalSetup;
    private ProjectProperties sessionSettings;
    private AppProperties portalLauncher;

    public PortalConfigurator(Project project, EventHub eventBus, ProjectFileManager fileWriter,
                              ProjectGenerator portalSetup,
                              WebModuleConfig settings,
                              ProjectProperties sessionSettings,
                              AppProperties portalLauncher) {
        // The module found here is looked up again on each event before use, and a null there
        // raises IllegalStateException.
        super(project, project.findModule(PortalModule.class), fileWriter, settings);
        this.eventBus = eventBus;
        this.portalSetup = portalSetup;
        this.sessionSettings = sessionSettings;
        this.portalLauncher = portalLauncher;
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @Subscribe
    public void onProjectChanged(SessionEvent event) {
        try {
            BeanChangeTracker bct = event.getChangeTracker();

            if (project.isPortal()) {
                // Refreshes the inherited module field so that registerServiceConfigs and
                // updateProperties act on the current portal module.
                module = project.findModule(PortalModule.class);

                if (module == null)
                    throw new IllegalStateException("No portal module in the project");

                if (bct.isChanged("portal")) {

                    // The anonymous session id comes from the project-wide settings, not from this
                    // module's web settings, and is passed to the generator.
                    String anonymousSessionId = sessionSettings.getValue("cuba.anonymousSessionId");

                    portalSetup.generatePortal(project, anonymousSessionId, portalLauncher);
                    settings.reload();
                    registerServiceConfigs(module);
                }

                // Checked after generation, so a portal generated by this same event has its
                // properties merged right away.
                if (bct.isChanged("baseProjects") || bct.isChanged("portal")) {
                    updateProperties();
                }
            }
        } catch (Exception ex) {
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    @Override
    protected void configure(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", fileExistsFilter);
        // The portal merges the dispatcher context config but, unlike the web and desktop
        // configurators, no window, menu, permission or credits configs.
        mergeProperty(properties, "cuba.dispatcherSpringContextConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.metadataConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.viewsConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.mainMessagePack", bundleExistsFilter);
        configurePersistence(properties);
    }

    @Override
    protected String resolveValue(BaseProject baseProjectProperties, String propertyName) {
        return baseProjectProperties.getPlatformProperty(Platform.PORTAL, propertyName);
    }

    protected void configurePersistence(PropertiesConfiguration properties) {

        String version = project.getBaseProjectsGroup();
        // persistenceConfig is merged only when isPlatformAboveFive0 accepts the base projects
        // group; otherwise the value already in the file stays.
        if(VersionUtils.isPlatformAboveFive0(version))
            mergeProperty(properties, "cuba.persistenceConfig", fileExistsFilter);
    }

}
