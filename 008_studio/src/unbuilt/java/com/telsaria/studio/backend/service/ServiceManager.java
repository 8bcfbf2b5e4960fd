/*
 * Keeps the project's list of service descriptors in step with the Spring context XML files of the
 * web, desktop and portal modules. When a project load finishes, it rebuilds the list from the
 * files named in each module's properties and then posts StartSignal. A rename or interface change
 * rewrites the service's entry in each module config, and a field notification removes the entry.
 * A file change is checked under the project's app lock, and everything is reloaded when the
 * changed file is a module config. Each module holds one SourceFile as its service config, which
 * these handlers read, rewrite and write back to disk.
 */
package com.telsaria.studio.backend.service;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.ast.SourceEditUtils;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.DesktopProperties;
import com.telsaria.studio.backend.properties.GlobalProperties;
import com.telsaria.studio.backend.properties.PropertySource;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IgnoredSender;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FieldNotification;
import com.telsaria.studio.common.events.FieldRequest;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectLoadEvent;
import com.telsaria.studio.common.events.StartSignal;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.WebModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    Project project;

    private ProjectEventBus eventBus;
    private ManagedFileOperations configFiles;
    private DesktopProperties beanConfigs;
    private AppProperties frameworkConfigs;
    private GlobalProperties webConfigs;
    private RemoteProxyRegistry serviceConfigs;
    private ServiceSourceSync sourceSync;
    private ServiceSourceGenerator sourceLoader;

    public ServiceManager(Project project,
                          ProjectEventBus eventBus,
                          ManagedFileOperations configFiles,
                          DesktopProperties beanConfigs,
                          AppProperties frameworkConfigs,
                          GlobalProperties webConfigs,
                          RemoteProxyRegistry serviceConfigs,
                          ServiceSourceSync sourceSync,
                          ServiceSourceGenerator sourceLoader) {
        this.project = project;
        this.eventBus = eventBus;
        this.configFiles = configFiles;
        this.beanConfigs = beanConfigs;
        this.frameworkConfigs = frameworkConfigs;
        this.webConfigs = webConfigs;
        this.serviceConfigs = serviceConfigs;
        this.sourceSync = sourceSync;
        this.sourceLoader = sourceLoader;
        
        // Registering in the constructor lets events arrive as soon as the object exists; destroy
        // must unregister it, or the bus keeps delivering events to it.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }
    
    @Subscribe
    public void onAppInitialized(ProjectLoadEvent event) {
        // A cancelled or unfinished load neither reloads services nor sends StartSignal.
        if (!event.isCancelled() && event.isLoaded()) {
            long ts = System.currentTimeMillis();
            reloadServices();
            logger.debug("[perf] Services loaded in " + (System.currentTimeMillis() - ts) + " ms");
            // Posted only after the list is rebuilt, so listeners see the loaded services.
            eventBus.post(new StartSignal());
        }
    }

    @Subscribe
    public void onConfigChanged(FieldRequest event) {
        // Changes from an IgnoredSender are dropped.
        if (event.getSender() instanceof IgnoredSender) {
            return;
        }
        ServiceDescriptor service = event.getItem();
        ChangeSet changeSet = event.getChanges();

        updateConfigs(service, changeSet);
    }

    @Subscribe
    public void onServiceUpdated(FieldNotification event) {
        // Any failure, including an Error, is posted as an ErrorNotification instead of being
        // thrown back to the bus.
        try {
            ServiceDescriptor service = event.getItem();
            // writeServiceConfig skips absent modules.
            writeServiceConfig(project.findModule(WebModule.class), service.getName());
            writeServiceConfig(project.findModule(DesktopModule.class), service.getName());
            writeServiceConfig(project.findModule(PortalModule.class), service.getName());
        } catch (Throwable e) {
            eventBus.post(new ErrorNotification(this, e));
        }
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // The config check does not run on the posting thread; it is handed to the project's app
        // lock as a ServiceReloadTask.
        project.getAppLock().execute(
                new ServiceReloadTask(this, event)
        );
    }

    private void updateConfigs(ServiceDescriptor service, ChangeSet changeSet) {
        boolean adjustConfigs = false;
        // Only a rename or an interface class change touches the module configs; other field
        // changes are ignored here.
        if (changeSet.hasChange("name") || changeSet.hasChange("interfaceClassName")) {
            adjustConfigs = true;
        }
        if (adjustConfigs) {
            // The entry is found by the name it had before the change: renaming a to b passes a,
            // while a change to the interface only passes the current name.
            String originalName = changeSet.hasChange("name") ?
                    (String) changeSet.getPrevious("name") : service.getName();
            writeServiceConfigWithBean(project.findModule(WebModule.class), originalName, service);
            writeServiceConfigWithBean(project.findModule(DesktopModule.class), originalName, service);
            writeServiceConfigWithBean(project.findModule(PortalModule.class), originalName, service);
        }
    }

    /**
     * Has the proxy registry remove the entry under newName from the module's config XML, then
     * writes the result to the config's real path. Null modules and modules without a service
     * config are left alone.
     */
    public void writeServiceConfig(@Nullable AppModule module, String newName) {
        if (module == null)
            return;
        SourceFile config = module.getServiceConfig();
        if (config != null) {
            config.setXml(serviceConfigs.removeEntry(newName, module, config.getXml()));
            configFiles.writeFile(config.getRealPath(), config.getXml());
        }
    }

    /**
     * Follows the same steps as writeServiceConfig, but the registry rewrites the entry found
     * under originalName from the current descriptor.
     */
    public void writeServiceConfigWithBean(AppModule module, String originalName, ServiceDescriptor service) {
        if (module != null) {
            SourceFile config = module.getServiceConfig();
            if (config != null) {
                config.setXml(serviceConfigs.updateService(originalName, service, module, config.getXml()));
                configFiles.writeFile(config.getRealPath(), config.getXml());
            }
        }
    }

    final void reloadServices() {
        logger.debug("Loading services");
        AnnotatedTracked tracked = new AnnotatedTracked(project, this);

        // The old list is discarded: descriptors are rebuilt from the files, not merged with
        // earlier ones.
        project.getServices().clear();
        Map<String, ServiceDescriptor> services = new HashMap<>();

        // The order matters because the map keeps the first descriptor found for each name, so web
        // entries win over desktop and desktop over portal. Each module is read with the property
        // source passed beside it here.
        collectBeanConfigs(services, project.findModule(WebModule.class), frameworkConfigs);
        collectBeanConfigs(services, project.findModule(DesktopModule.class), beanConfigs);
        collectBeanConfigs(services, project.findModule(PortalModule.class), webConfigs);

        // One walk of the core sources finds bean classes for all collected services before they
        // join the project.
        sourceSync.assignBeanClasses(services.values());
        project.getServices().addAll(services.values());

        // Publishing comes last, after bean classes are assigned and the project list is filled.
        tracked.publish(eventBus);
    }

    private void collectBeanConfigs(Map<String, ServiceDescriptor> services, AppModule module, PropertySource content) {
        if (module != null) {
            // The property lists context files; empty entries are skipped below.
            List<String> configs = content.getList("cuba.springContextConfig");
            if (!configs.isEmpty()) {
                for (String configName : configs) {
                    if (Strings.isNullOrEmpty(configName))
                        continue;
                    loadSpringConfig(services, module, configName);
                }
            }
        }
    }

    private void loadSpringConfig(Map<String, ServiceDescriptor> services, AppModule module, final String relativePath) {
        Path path = module.resolveSrcPath(relativePath);
        if (Files.exists(path)) {
            String xml = FileUtils2.readFile(path);
            try {
                SourceFile sourceFile = new SourceFile(module, path.toRealPath(), path.toString(), xml);
                // Each existing file replaces the module's service config, so when several files
                // exist the last one becomes the config that the handlers later rewrite.
                module.setServiceConfig(sourceFile);
            } catch (IOException e) {
                // If the real path cannot be resolved, the module's config is not set, but the
                // file is still parsed for services.
                logger.warn("Cannot get real path of a spring beans config: " + path.toString());
            }
            Map<String, String> beans = serviceConfigs.parseProxyMap(xml);
            for (String beanName : beans.keySet()) {
                // A bean name seen earlier keeps its first descriptor.
                if (services.get(beanName) == null) {
                    ServiceDescriptor service = createService(beanName, beans.get(beanName));
                    services.put(service.getName(), service);
                }
            }
        } else {
            logger.debug("No such file: " + path.toString());
        }
    }

    /**
     * Looks for the interface source in the global module, trying .java and then .groovy. The
     * source, language and REST service are filled in only when one of the files exists; otherwise
     * the descriptor holds just the name and interface type.
     */
    private ServiceDescriptor createService(String serviceName, String typeName) {
        ServiceDescriptor service = new ServiceDescriptor();
        service.setName(serviceName);
        TypeName type = TypeName.parse(typeName);
        service.setInterfaceClassName(type);
        Path globalFilePath = project.getModule(GlobalModule.class).resolveSrcPath(type.getSourceFile(SourceLanguage.JAVA.getExt()));
        if (!Files.exists(globalFilePath))
            globalFilePath = project.getModule(GlobalModule.class).resolveSrcPath(type.getSourceFile(SourceLanguage.GROOVY.getExt()));
        if (Files.exists(globalFilePath)) {
            service.setInterfaceSource(FileUtils2.readFile(globalFilePath));
            service.setLanguage(SourceEditUtils.detectLanguage(globalFilePath));
            sourceLoader.createRestService(service);
        }
        return service;
    }
}
