/*
 * Maintains the desktop client module and its app.properties as the project changes. When the
 * project has a desktop client and the desktopClient flag changed, it generates the client,
 * reloads settings, registers Spring service configs, rewrites the properties and posts an
 * ObjectHolder. A change only to baseProjects just rewrites the properties. When there is no
 * desktop client, a desktopClient change only posts the ObjectHolder. Any exception is posted as
 * an ErrorEvent rather than passed on.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.GuiModuleConfig;
import com.telsaria.studio.backend.project.ProjectGenerator;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.ObjectHolder;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.Platform;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.PropertiesConfiguration;

public class DesktopConfigurator extends ModuleConfigurator {

    private EventHub eventBus;
    private ProjectGenerator projectSetup;
    private ConfigResolver clientSetup;
    private final AppProperties clientLauncher;

    public DesktopConfigurator(Project project, EventHub eventBus,
                               ProjectFileManager fileWriter, ProjectGenerator projectSetup,
                               GuiModuleConfig settings,
                               ConfigResolver clientSetup,
                               AppProperties clientLauncher) {
        // The module captured here is looked up again on each event before it is used, and a null
        // there raises IllegalStateException.
        super(project, project.findModule(DesktopModule.class), fileWriter, settings);
        this.eventBus = eventBus;
        this.projectSetup = projectSetup;
        this.clientSetup = clientSetup;
        this.clientLauncher = clientLauncher;
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @Subscribe
    public void onProjectChanged(SessionEvent event) {
        try {
            BeanChangeTracker bct = event.getChangeTracker();

            if (project.isDesktopClient()) {
                // Refreshes the inherited module field so that updateProperties and
                // findAppPropertiesFile work on the project's current desktop module.
                module = project.findModule(DesktopModule.class);

                if (module == null)
                    throw new IllegalStateException("No desktop module in the project");

                if (bct.isChanged("desktopClient") || bct.isChanged("baseProjects")) {

                    if (bct.isChanged("desktopClient")) {
                        // Order matters: settings are reloaded only after generation, so
                        // registerServiceConfigs and updateProperties read the post-generation
                        // values.
                        projectSetup.generateDesktopClient(project, clientSetup, clientLauncher);
                        settings.reload();
                        registerServiceConfigs(module);
                        updateProperties();
                        eventBus.post(new ObjectHolder(this));
                    } else {
                        updateProperties();
                    }
                }
            } else {
                if (bct.isChanged("desktopClient"))
                    eventBus.post(new ObjectHolder(this));
            }
        } catch (Exception ex) {
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    @Override
    protected void configure(PropertiesConfiguration properties) {
        mergeProperty(properties, "cuba.springContextConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.metadataConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.viewsConfig", fileExistsFilter);
        mergeProperty(properties, "cuba.windowConfig", fileExistsFilter);

        // When settings hold exactly one menuConfig value, that property is not merged, so neither
        // the file nor settings change for it; zero or several values are merged as usual.
        if (settings.getValues("cuba.menuConfig").size() != 1)
            mergeProperty(properties, "cuba.menuConfig", fileExistsFilter);

        mergeProperty(properties, "cuba.permissionConfig", fileExistsFilter);
        // The main message pack is a package name, not a file path, so it is checked with
        // bundleExistsFilter, which looks for messages.properties under that package.
        mergeProperty(properties, "cuba.mainMessagePack", bundleExistsFilter);
        mergeProperty(properties, "cuba.creditsConfig", fileExistsFilter);
        configurePersistence(properties);
    }

    @Override
    protected String resolveValue(BaseProject baseProjectProperties, String propertyName) {
        return baseProjectProperties.getPlatformProperty(Platform.DESKTOP, propertyName);
    }

    protected void configurePersistence(PropertiesConfiguration properties) {

        String version = project.getBaseProjectsGroup();
        // persistenceConfig is merged only when isPlatformAboveFive0 accepts the base projects
        // group; otherwise the value already in the file is left as it is.
        if(VersionUtils.isPlatformAboveFive0(version))
            mergeProperty(properties, "cuba.persistenceConfig", fileExistsFilter);
    }

}
