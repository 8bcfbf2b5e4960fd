/*
 * Loads the project's service definitions from the Spring context XML files listed for the web,
 * desktop and portal modules, and keeps those files in step when services change. A load clears
 * the project's service list, builds one definition per proxy entry, lets ServiceGenerator find
 * implementing beans, then adds the definitions and fires a ModelEntityEvent. Loads run on
 * application start, when the core module is ready and when a module's service config file
 * changes. Renamed services and ModelNodeEvent definitions make it rewrite the config XML and save
 * it.
 */
package com.telsaria.studio.backend.remoting;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.appprops.AppProperties2;
import com.telsaria.studio.backend.appprops.PropertySource;
import com.telsaria.studio.backend.appprops.ScreenProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ElementStateEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ModelNodeEvent;
import com.telsaria.studio.common.events.ServicesLoadedEvent;
import com.telsaria.studio.common.events.SimpleObjectHolder;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlResource;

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

public class ServicesManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project appContext;
    private EventHub eventBus;
    private ProjectFileService configFileStore;
    private AppProperties2 coreProps;
    private WebAppProperties globalProps;
    private ScreenProperties portalProps;
    private RemoteProxyXmlEditor xmlMerger;
    private ServiceGenerator newServiceGenerator;
    private ServiceSourceEditor serviceInitializer;

    public ServicesManager(
            Project appContext, EventHub eventBus, ProjectFileService configFileStore,
            AppProperties2 coreProps, WebAppProperties globalProps, ScreenProperties portalProps,
            RemoteProxyXmlEditor xmlMerger, ServiceGenerator newServiceGenerator,
            ServiceSourceEditor serviceInitializer) {
        this.appContext = appContext;
        this.eventBus = eventBus;
        this.configFileStore = configFileStore;
        this.coreProps = coreProps;
        this.globalProps = globalProps;
        this.portalProps = portalProps;
        this.xmlMerger = xmlMerger;
        this.newServiceGenerator = newServiceGenerator;
        this.serviceInitializer = serviceInitializer;

        eventBus.register(this);
    }

    @PostConstruct
    public void detectChanges() {
    }

    @PreDestroy
    public void isUnchanged() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onAppStarted(BackgroundTaskLoadEvent event) {
        // Loads only when the background load was not cancelled and its flag is set; non-core
        // projects never load here.
        if (!event.isCancelled() && event.getFlag()) {
            if (appContext.isCore()) {
                changeCount();
            }
        }
    }

    private void changeCount() {
        // Times loadServices, logs the duration at debug level and only then posts
        // ServicesLoadedEvent, so listeners see it after the service list is rebuilt.
        long startTime = System.currentTimeMillis();

        loadServices();

        log.debug("[perf] Services loaded in " + (System.currentTimeMillis() - startTime) + " ms");

        eventBus.post(new ServicesLoadedEvent());
    }

    @Subscribe
    public void onCoreModuleReady(SimpleObjectHolder event) {
        // Any SimpleObjectHolder event triggers a reload in a core project, whatever it holds.
        if (appContext.isCore()) {
            changeCount();
        }
    }

    @Subscribe
    public void onServiceChanged(ElementStateEvent event) {
        // Only ListenerSource sources are filtered here, so events fired by ServiceGenerator also
        // reach onBeanChanged.
        if (event.getSource() instanceof ListenerSource) {
            return;
        }

        onBeanChanged(event.getElement(), event.getChanges());
    }

    @Subscribe
    public void onServiceAdded(ModelNodeEvent event) {
        try {
            BeanDefinition bean = event.getElement();

            updateServiceXml(appContext.findModule(WebModule.class), bean.getName());
            updateServiceXml(appContext.findModule(DesktopModule.class), bean.getName());
            updateServiceXml(appContext.findModule(PortalModule.class), bean.getName());

        } catch (Throwable e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    @Subscribe
    public void onFileChanged(final FileChangeEvent event) {
        // Under the app lock, checks whether the changed path is some module's service config; the
        // first match triggers one full reload and ends the loop. Paths are compared with equals
        // against the real path stored when the config was loaded.
        appContext.getAppLock().execute(new Runnable() {
            public void run() {
                for (AbstractModule module : appContext.getModules()) {
                    XmlResource serviceConfig = module.getServiceConfig();
                    if (serviceConfig != null && serviceConfig.getRealPath().equals(event.getPath())) {
                        loadServices();
                        break;
                    }
                }
            }
        });
    }

    private void onBeanChanged(BeanDefinition bean, ChangeTracker changes) {
        // Rewrites configs when the bean was renamed without a name expression or its interface
        // changed. The old name is the previous nameExpression if that changed, else the previous
        // name, else the current one: renaming demo_Foo to demo_Bar passes demo_Foo, while an
        // interface change alone passes the unchanged name.
        boolean nameChanged = changes.hasChange("name");
        boolean nameSimple = nameChanged && bean.getNameExpression() == null;
        if (nameSimple || changes.hasChange("interfaceClassName")) {
            String oldName;
            if (changes.hasChange("nameExpression")) {
                oldName = (String) changes.getPrevious("nameExpression");
            } else if (nameChanged) {
                oldName = (String) changes.getPrevious("name");
            } else {
                oldName = bean.getName();
            }

            updateServiceXmlFor(appContext.findModule(WebModule.class), oldName, bean);
            updateServiceXmlFor(appContext.findModule(DesktopModule.class), oldName, bean);
            updateServiceXmlFor(appContext.findModule(PortalModule.class), oldName, bean);
        }
    }

    public void updateServiceXml(@Nullable AbstractModule module, String oldName) {
        // Null modules and modules without a service config are skipped. The edited XML is stored
        // on the resource first and then written to its real path, so both hold the same text.
        if (module == null) {
            return;
        }

        XmlResource config = module.getServiceConfig();
        if (config != null) {
            config.setXml(xmlMerger.removeServiceEntry(oldName, module, config.getXml()));
            configFileStore.writeFile(config.getRealPath(), config.getXml());
        }
    }

    /**
     * Same flow as updateServiceXml, but renameService moves the oldName entry over to the bean's
     * current data.
     */
    public void updateServiceXmlFor(AbstractModule module, String oldName, BeanDefinition bean) {
        if (module == null) {
            return;
        }

        XmlResource config = module.getServiceConfig();
        if (config != null) {
            config.setXml(xmlMerger.renameService(oldName, bean, module, config.getXml()));
            configFileStore.writeFile(config.getRealPath(), config.getXml());
        }
    }

    final void loadServices() {
        log.debug("Loading services");

        // The event is built before the list is cleared and fired only after the new definitions
        // are added. Modules are read in a fixed order with their own property source: web with
        // globalProps, then desktop with coreProps, then portal with portalProps.
        ModelEntityEvent event = new ModelEntityEvent(appContext, this);

        appContext.getServices().clear();
        Map<String, BeanDefinition> services = new HashMap<>();
        collectServiceConfigs(services, appContext.findModule(WebModule.class), globalProps);
        collectServiceConfigs(services, appContext.findModule(DesktopModule.class), coreProps);
        collectServiceConfigs(services, appContext.findModule(PortalModule.class), portalProps);

        newServiceGenerator.findServiceBeans(services.values());

        appContext.getServices().addAll(services.values());

        event.fire(eventBus);
    }

    /**
     * Reads the Spring context config list from the given property source; null or empty entries
     * are skipped, and each remaining file is resolved against the module's sources.
     */
    private void collectServiceConfigs(Map<String, BeanDefinition> services, AbstractModule module, PropertySource props) {
        if (module == null) {
            return;
        }
        List<String> configFiles = props.getList("cuba.springContextConfig");
        if (!configFiles.isEmpty()) {
            for (String file : configFiles) {
                if (Strings.isNullOrEmpty(file)) {
                    continue;
                }
                collectSpringConfig(services, module, file);
            }
        }
    }

    private void collectSpringConfig(Map<String, BeanDefinition> services, AbstractModule module, String file) {
        // A missing file is only logged at debug level. If the real path cannot be obtained, the
        // module's service config is not replaced, but the XML is still parsed for services.
        Path path = module.resolveSrcPath(file);
        if (Files.exists(path)) {
            String xml = FileUtils2.readFile(path);
            try {
                module.setServiceConfig(new XmlResource(module, path.toRealPath(), path.toString(), xml));
            } catch (IOException e) {
                log.warn("Cannot get real path of a spring beans config: " + path.toString());
            }
            // Each proxy map key is passed on as the name expression and each value as the
            // interface class name; when the map already holds an entry under that key, from an
            // earlier file or module, no new definition is created.
            Map<String, String> nsMap = xmlMerger.parseProxyMap(xml);
            for (Map.Entry<String, String> entry : nsMap.entrySet()) {
                BeanDefinition service = services.get(entry.getKey());
                if (service == null) {
                    BeanDefinition serviceDescriptor = createServiceDescriptor(entry.getKey(), entry.getValue());
                    services.put(serviceDescriptor.getName(), serviceDescriptor);
                }
            }
        } else {
            log.debug("No such file: " + path.toString());
        }
    }

    private BeanDefinition createServiceDescriptor(String nameExpression, String interfaceClassName) {
        // Looks for the interface source in the global module, trying the .java file before the
        // .groovy one; if neither exists, the source and language stay unset. The name is set from
        // the expression before the REST service is created.
        BeanDefinition descriptor = new BeanDefinition();
        ClassNames classNames = ClassNames.parse(interfaceClassName);
        descriptor.setInterfaceClassName(classNames);

        Path sourcePath = appContext.getModule(GlobalModule.class).resolveSrcPath(classNames.getFilePath(Language.JAVA.getExt()));
        if (!Files.exists(sourcePath)) {
            sourcePath = appContext.getModule(GlobalModule.class).resolveSrcPath(classNames.getFilePath(Language.GROOVY.getExt()));
        }
        if (Files.exists(sourcePath)) {
            descriptor.setInterfaceSource(FileUtils2.readFile(sourcePath));
            descriptor.setLanguage(AstUtils.languageOf(sourcePath));
        }

        serviceInitializer.setNameFromExpression(descriptor, nameExpression);
        serviceInitializer.createRestService(descriptor);

        return descriptor;
    }
}
