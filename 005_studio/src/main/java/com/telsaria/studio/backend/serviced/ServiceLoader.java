/*
 * Keeps the project's service model and the service source files on disk in step, in both
 * directions. From construction until stop() it is subscribed to the event engine. It reacts to
 * model events by writing, moving or deleting the interface file under the global module and the
 * bean file under the core module. It reacts to file events by rereading an interface and posting
 * a change event that carries itself as source, which onServiceChange then skips. Bean classes are
 * found by scanning the core source tree for files whose text matches a bean pattern built from
 * each interface's simple name.
 */
package com.telsaria.studio.backend.serviced;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ServiceChangeEvent;
import com.telsaria.studio.common.events.ServiceRemoveEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ServiceConfig;
import com.telsaria.studio.common.model.SourceType;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLoader {

    protected Project project;
    protected ServiceXmlParser xmlParser;
    public ServiceParser serviceParser;
    public EventEngine eventEngine;
    protected FileProc fileProc;
    protected TemplateEngine templateEngine;
    public Module.Global global;
    /**
     * core may be null when the project has no core module; onProjectChange refreshes it, and each
     * use below sits behind a project.isCore() check.
     */
    protected Module.Core core;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ServiceLoader(Project project, EventEngine eventEngine, ServiceXmlParser xmlParser, ServiceParser serviceParser, FileProc fileProc, TemplateEngine templateEngine) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.xmlParser = xmlParser;
        this.serviceParser = serviceParser;
        this.fileProc = fileProc;
        this.templateEngine = templateEngine;
        // The global module is required here, while the core module is looked up with the
        // null-tolerant variant.
        this.global = project.getModule(Module.Global.class);
        this.core = project.getModuleOrNull(Module.Core.class);
        // Registers the @Subscribe handlers below; stop() undoes this, so the loader receives
        // events until then.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Builds a new Service in memory from the templates for the given source type; nothing is
     * written to disk here. A null or empty package falls back to the root package plus
     * ".service", e.g. root "com.example" gives interface "com.example.service.NewService". Every
     * call yields the same interface simple name and the name namespace + "_NewService".
     */
    public Service create(String interfacePackage, SourceType sourceType) {
        if(Strings.isNullOrEmpty(interfacePackage))
            interfacePackage = project.getRootPackage() + ".service";

        Service service = new Service();
        service.setInterfaceClassName(ClassName.from(interfacePackage, generateInterfaceName()));
        service.setName(generateName());
        Map<String, Object> binding = new HashMap<>();
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), interfacePackage, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), interfacePackage, project.getName()));
        String ext = sourceType.getExt();
        // The template path is chosen by the source type's extension, so Java and Groovy services
        // use separate templates.
        String interfaceSource = templateEngine.processFile("/serviced/newServiceInterface" + ext, binding);
        service.setInterfaceSource(interfaceSource);

        String beanSource = templateEngine.processFile("/serviced/newServiceBean" + ext, binding);
        service.setBeanSource(beanSource);
        service.setLanguage(sourceType);
        service.setBeanLanguage(sourceType);
        // The REST description is keyed by the generated service name.
        service.setRestService(new RestService(service.getName()));
        return service;
    }

    /**
     * Regenerates both sources from the templates as create does, but on an existing Service. It
     * resets the interface class name to NewService in the given package and overwrites both
     * languages, while the service name and REST description are kept. Unlike create, there is no
     * fallback for an empty interfacePackage.
     */
    public void refreshSource(Service service, String interfacePackage, SourceType sourceType) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), interfacePackage, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), interfacePackage, project.getName()));
        String ext = sourceType.getExt();
        String interfaceSource = templateEngine.processFile("/serviced/newServiceInterface" + ext, binding);
        service.setInterfaceSource(interfaceSource);

        String beanSource = templateEngine.processFile("/serviced/newServiceBean" + ext, binding);
        service.setBeanSource(beanSource);
        service.setInterfaceClassName(ClassName.from(interfacePackage, generateInterfaceName()));
        service.setLanguage(sourceType);
        service.setBeanLanguage(sourceType);
    }

    private String generateName() {
        return project.getNamespace() + "_NewService";
    }

    private String generateInterfaceName() {
        return "NewService";
    }

    @Subscribe
    public void onServiceRemove(ServiceRemoveEvent event) {
        try {
            Service service = event.getObject();

            removeService(project.<Module.Web>getModuleOrNull(Module.Web.class), service);
            removeService(project.<Module.Desktop>getModuleOrNull(Module.Desktop.class), service);
            removeService(project.<Module.Portal>getModuleOrNull(Module.Portal.class), service);

            // Without a known bean class name the bean file cannot be located for deletion, so the
            // core sources are scanned first; loadBeans does nothing outside a core project.
            if (service.getBeanClassName() == null) {
                loadBeans(Sets.newHashSet(service));
            }
            fileProc.removeFile(global.getClassPath(service.getInterfaceClassName().getFull(),
                    service.getLanguage().getExt()));

            if (project.isCore() && service.getBeanClassName() != null) {
                fileProc.removeFile(core.getClassPath(service.getBeanClassName().getFull(),
                        service.getBeanLanguage().getExt()));
            }
        } catch (Throwable e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * A module that is absent or has no service config is skipped.
     */
    private void removeService(@Nullable Module module, Service service) {
        if (module != null) {
            ServiceConfig serviceConfig = module.getServiceConfig();
            if (serviceConfig != null) {
                xmlParser.removeService(service, module, serviceConfig.getXml());
            }
        }
    }

    @Subscribe
    public void onServiceChange(ServiceChangeEvent event) {
        // Events whose source is the FileWatcher or this loader's own file change handling are
        // skipped, so a change that was read from disk is not written back to disk.
        if (event.getSource() instanceof FileWatcher || event.getSource() == this)
            return;

        Service service = event.getObject();
        Changes changes = event.getChanges();

        // Interface-side changes: the parser rewrites package, interface name and NAME value in
        // the source, which is then written to the path for the current name and language.
        if (changes.isChanged("interfaceClassName") ||
                changes.isChanged("interfaceSource") ||
                changes.isChanged("language")) {
            serviceParser.updateServiceInterface(service);

            Path path = global.getClassPath(service.getInterfaceClassName().getFull(), service.getLanguage().getExt());
            fileProc.writeString(path, service.getInterfaceSource());

            // The previous name and language come from the change record only when that property
            // changed; otherwise the current value stands in, and the removal below is skipped
            // anyway.
            ClassName oldInterface = changes.isChanged("interfaceClassName") ? (ClassName) changes.getPrev("interfaceClassName") : service.getInterfaceClassName();
            SourceType oldLang = changes.isChanged("language") ? (SourceType) changes.getPrev("language") : service.getLanguage();

            // Deleting after writing means a rename or language switch, e.g. com.a.FooService to
            // com.a.BarService, leaves only BarService's file on disk.
            if (changes.isChanged("interfaceClassName") || changes.isChanged("language")) {
                Path p = global.getClassPath(oldInterface.getFull(), oldLang.getExt());
                fileProc.removeFile(p);
            }
        }
        // The finally block runs the bean update even when the pause is interrupted; an
        // interruption is logged and the thread's interrupt status restored.
        try {
            Thread.sleep(500); // short pause before the bean is updated
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while pausing before updating bean '" + service.getBeanClassName() + "'");
        } finally {
            // The bean side runs only for a core project with a known bean class, on a bean name,
            // bean source or language change. updateBean receives the previous interface name so
            // it can drop that interface from the implements clause when it differs.
            if (project.isCore() && (changes.isChanged("beanClassName") || changes.isChanged("beanSource") || changes.isChanged("language")) && service.getBeanClassName() != null) {
                serviceParser.updateBean(service, changes.<ClassName>getPrev("interfaceClassName"));
                Path path = core.getClassPath(service.getBeanClassName().getFull(), service.getBeanLanguage().getExt());
                fileProc.writeString(path, service.getBeanSource());

                ClassName oldBean = changes.isChanged("beanClassName") ? (ClassName) changes.getPrev("beanClassName") : service.getBeanClassName();
                SourceType oldSource = changes.isChanged("language") ? (SourceType) changes.getPrev("language") : service.getLanguage();

                // As with the interface, the bean file at the old name or extension is deleted
                // only after the new one is written.
                if (changes.isChanged("beanClassName") || changes.isChanged("language")) {
                    Path p = core.getClassPath(oldBean.getFull(), oldSource.getExt());
                    fileProc.removeFile(p);
                }
            }
        }
    }

    /**
     * Expects the interface class name and language to be set already. Reads the interface source
     * from its path under the global module, takes the language from that path's extension, then
     * looks for the bean.
     */
    public void load(Service service) {
        Path interfacePath = global.getClassPath(service.getInterfaceClassName().getFull(), service.getLanguage().getExt());
        service.setInterfaceSource(StudioFiles.readString(interfacePath));
        service.setLanguage(SourceParserHelper.getSourceType(interfacePath));
        loadBeans(Sets.newHashSet(service));
    }

    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        final Path path = event.getPath();
        // Only paths ending in the Java or Groovy extension can be service interfaces; others
        // return before the lock is used.
        if (!SourceParserHelper.pathEndsWith(path, SourceType.JAVA.getExt(), SourceType.GROOVY.getExt()))
            return;

        // The lookup and model update are handed to the project's app lock to run.
        project.getAppLock().execute(new Runnable() {
            @Override
            public void run() {
                Service service = getService(path);
                if (service == null) {
                    return;
                } else if (event.getType() != FileChangeEvent.Type.DELETE) {
                    ServiceChangeEvent serviceChangeEvent = new ServiceChangeEvent(service, ServiceLoader.this);

                    service.setInterfaceSource(StudioFiles.readString(global.getClassPath(service.getInterfaceClassName().getFull(), service.getLanguage().getExt())));

                    serviceParser.loadMethodsForRest(service);
                    serviceChangeEvent.postIfChanged(eventEngine);
                }
            }
        });
    }

    @Nullable
    public Service getService(Path path) {
        Module global = project.getModule(Module.Global.class);
        for (Service service : project.getServices()) {
            Path interfacePath = global.getReferencePath(service.getInterfaceClassName().getReference(service.getLanguage().getExt()));
            if (path.equals(interfacePath)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Fills bean class name, source and language for each given service whose bean is found in the
     * core source tree; services without a match keep their current values. Outside a core project
     * nothing happens, and an I/O failure during the walk is rethrown unchecked.
     */
    public void loadBeans(Collection<Service> services) {
        if (!project.isCore())
            return;

        BeanVisitor visitor = new BeanVisitor(services);

        try {
            Files.walkFileTree(project.<Module.Core>getModule(Module.Core.class).getSrcPath(), visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Map<Service, ClassName> beans = visitor.getBeans();
        // If several files match one interface, the last one visited is kept, since later puts
        // replace earlier ones.
        for (Map.Entry<Service, ClassName> serviceEntry : beans.entrySet()) {
            ClassName bean = serviceEntry.getValue();
            Service service = serviceEntry.getKey();
            service.setBeanClassName(bean);
            // The bean file is resolved by class name through the core module, which picks the
            // Java or Groovy path; that path's extension sets the bean language.
            Path beanPath = core.getJavaOrGroovyClassPath(bean.getFull()).getClassPath();
            service.setBeanSource(StudioFiles.readString(beanPath));
            service.setBeanLanguage(SourceParserHelper.getSourceType(beanPath));
        }

    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Keeps the cached core reference current when the project's core module changes.
        if (event.getChanges().isChanged("core")) {
            this.core = project.getModuleOrNull(Module.Core.class);
        }
    }

    /**
     * Visits every regular Java or Groovy file under the core source root and records, per
     * service, the class of a file whose comment-free text matches the bean pattern for that
     * service's interface. The class name is derived from the file path relative to the source
     * root.
     */
    private class BeanVisitor extends SimpleFileVisitor<Path> {

        private Map<Service, ClassName> beans = new HashMap<>();
        private Path srcPath;
        private Collection<Service> services;

        public BeanVisitor(Collection<Service> services) {
            this.services = services;
            srcPath = project.<Module.Core>getModule(Module.Core.class).getSrcPath();
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            if (!attrs.isRegularFile() || Files.isDirectory(path))
                return FileVisitResult.CONTINUE;
            if (!SourceParserHelper.pathEndsWith(path, SourceType.JAVA.getExt(), SourceType.GROOVY.getExt()))
                return FileVisitResult.CONTINUE;

            String content = StudioFiles.readString(path);
            // Comments are stripped first, so a commented-out reference to the interface does not
            // count as a match.
            content = StudioRegex.JAVA_COMMENT.matcher(content).replaceAll("");

            for (Service service : services) {
                String interfaceName = service.getInterfaceClassName().getSimple();
                // Matching uses only the interface's simple name, not its package.
                Matcher matcher = StudioRegex.getPatternForBean(interfaceName).matcher(content);
                if (matcher.find()) {
                    beans.put(service, ClassName.fromPath(srcPath.relativize(path)));
                }
            }
            return FileVisitResult.CONTINUE;
        }

        public Map<Service, ClassName> getBeans() {
            return beans;
        }
    }
}
