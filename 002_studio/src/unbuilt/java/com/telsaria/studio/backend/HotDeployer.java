/*
 * Copies changed project files into a configured Tomcat installation and then asks the running
 * application to reload what changed. File events from the event bus are matched against
 * deployMappings, a list of (source root, destination root) pairs. The list is built lazily,
 * either from the project's "hotDeployMapping" settings or from defaults derived from the
 * project's modules. A matching file is copied or deleted under its destination, and the kind of
 * file decides which cache reset or class reload is requested, by dropping an empty trigger file
 * under Tomcat's temp directory. Every change to the mapping list runs inside appLock.runLocked,
 * and deployment only happens while hot deploy is enabled and the application reports that it is
 * running.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.service.ServiceHandler;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ArtifactResolver;
import com.telsaria.studio.common.ResourceRef;
import com.telsaria.studio.common.event.AppLockEvent;
import com.telsaria.studio.common.event.AppLockEventType;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.FileEvent;
import com.telsaria.studio.common.event.FileEventType;
import com.telsaria.studio.common.event.FrontConfigAddedEvent;
import com.telsaria.studio.common.event.MappingsInvalidatedEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.event.RunningStateChangedEvent;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.GlobalDependencies;
import com.telsaria.studio.common.model.AggregateModule;
import com.telsaria.studio.common.model.FileModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.DataStore2;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotDeployer {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Read with startupComplete in isActive; a file event is handled only when both flags are
     * true.
     */
    private volatile boolean hotDeployEnabled;

    /**
     * Tracks the last RunningStateChangedEvent, so events that arrive before the application runs
     * are ignored.
     */
    private volatile boolean startupComplete;

    /**
     * Each pair holds the source root in first and the destination root in second. A file is
     * deployed through every pair whose source root contains it.
     */
    private List<Credentials<Path, Path>> deployMappings = new ArrayList<>();

    private Project project;

    private final ServiceHandler serviceHandler;

    private EventBus eventBus;

    private ArtifactResolver notifier;

    private ProjectFileWriter fileDeleter;

    private ProjectStore projectSaver;

    private AppLock appLock;

    private Path projectPath;

    /**
     * Null while the project reports "<unknown>"; the mapping builders and the cache resets depend
     * on it being set.
     */
    private volatile Path tomcatPath;

    /**
     * False makes the next loadMappings rebuild deployMappings from scratch; refresh and
     * invalidation events reset it.
     */
    private volatile boolean mappingsLoaded;

    private ProjectDbProperties settingsWriter;

    /**
     * matches() must cover the whole file name, so "messages_fr.properties" matches but
     * "app-messages.properties" does not.
     */
    private final Pattern messagesPattern = Pattern.compile("messages.*\\.properties");

    public HotDeployer(Project project,
                       ServiceHandler serviceHandler,
                       EventBus eventBus,
                       ArtifactResolver notifier,
                       ProjectFileWriter fileDeleter,
                       ProjectStore projectSaver,
                       AppLock appLock,
                       ProjectDbProperties settingsWriter) {
        this.project = project;
        this.serviceHandler = serviceHandler;
        this.eventBus = eventBus;
        this.notifier = notifier;
        this.fileDeleter = fileDeleter;
        this.projectSaver = projectSaver;
        this.appLock = appLock;
        this.settingsWriter = settingsWriter;

        // From here on the @Subscribe methods receive bus events until destroy unregisters this
        // instance.
        eventBus.register(this);

        projectPath = Paths.get(project.getPath());

        // "<unknown>" means no Tomcat is configured, so tomcatPath stays null.
        if (!"<unknown>".equals(project.getTomcatPath())) {
            tomcatPath = Paths.get(project.getTomcatPath());
        }

        String setting = project.getSetting("hotDeploy");
        // A missing setting means enabled. Boolean.valueOf accepts only "true", ignoring case, so
        // "false" disables hot deploy and so does any other text such as "no".
        hotDeployEnabled = setting == null || Boolean.valueOf(setting);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onTomcatPathChanged(ProjectRefreshEvent event) {
        // Destinations are resolved against tomcatPath, so a new path makes the loaded mappings
        // stale and they are rebuilt on next use.
        String tomcatPathString = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPathString)) {
            tomcatPath = null;
        } else {
            tomcatPath = Paths.get(tomcatPathString);
        }
        mappingsLoaded = false;
    }

    @Subscribe
    public void onMappingsInvalidated(MappingsInvalidatedEvent event) {
        mappingsLoaded = false;
    }

    @Subscribe
    public void onFrontConfigAdded(FrontConfigAddedEvent event) {
        // Appends to the current list without rebuilding it. If mappingsLoaded is false, the next
        // loadMappings clears this entry again and rebuilds the list.
        appLock.runLocked(() -> {
            if (tomcatPath != null)
                deployMappings.add(createFrontMapping(project.getModule(FileModule.class)));
        });
    }

    /**
     * Needs a non-null tomcatPath. With prefix "app", both dependency modules map to
     * <tomcat>/conf/app-core; if a CoreModule exists, global dependencies, the core module and any
     * aggregate module also map to <tomcat>/conf/app, and a FileModule maps to
     * webapps/app-front/src. Global dependencies thus appear twice, once for each destination, and
     * the order matters to sameMappings.
     */
    private List<Credentials<Path, Path>> defaultMappings() {
        List<Credentials<Path, Path>> list = new ArrayList<>();

        GlobalDependencies globalDependencies = project.getModule(GlobalDependencies.class);

        Path corePath = tomcatPath.resolve(Paths.get("conf", getModulePrefix() + "-core"));

        list.add(new Credentials<>(globalDependencies.getSrcPath(), corePath));

        CoreDependencies coreDependencies = project.getModule(CoreDependencies.class);
        list.add(new Credentials<>(coreDependencies.getSrcPath(), corePath));

        CoreModule coreModule = project.findModule(CoreModule.class);
        if (coreModule != null) {

            Path coreModulePath = tomcatPath.resolve(Paths.get("conf", getModulePrefix()));

            list.add(new Credentials<>(globalDependencies.getSrcPath(), coreModulePath));

            list.add(new Credentials<>(coreModule.getSrcPath(), coreModulePath));

            AggregateModule aggregateModule = project.findModule(AggregateModule.class);
            if (aggregateModule != null) {
                list.add(new Credentials<>(aggregateModule.getSrcPath(), coreModulePath));
            }
        }
        FileModule fileModule = project.findModule(FileModule.class);
        if (fileModule != null) {
            list.add(createFrontMapping(fileModule));
        }
        return list;
    }

    /**
     * The flag is checked without the lock and set inside it. It is set before the null check, so
     * without Tomcat the list stays empty until the next invalidation.
     */
    private void loadMappings() {
        if (mappingsLoaded)
            return;

        appLock.runLocked(() -> {
            mappingsLoaded = true;
            deployMappings.clear();
            if (tomcatPath == null)
                return;

            List<String> mappings = project.getSettingValues("hotDeployMapping");
            if (mappings.isEmpty()) {
                deployMappings.addAll(defaultMappings());
            } else {
                // each stored mapping is "projectRelativeSrc:tomcatRelativeDest"
                for (String mapping : mappings) {
                    // Split at the first separating colon, e.g. "modules/core/src:conf/app-core"
                    // becomes <project>/modules/core/src mapped to <tomcat>/conf/app-core; a
                    // mapping without one is skipped.
                    // A colon after a leading drive letter and before a slash belongs to the path.
                    String[] parts = mapping.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                    if (parts.length < 2) {
                        continue;
                    }
                    // Path.resolve returns its argument unchanged when that argument is absolute,
                    // so a stored absolute path is used as written rather than under the project
                    // or Tomcat root.
                    deployMappings.add(new Credentials<>(projectPath.resolve(parts[0]), tomcatPath.resolve(parts[1])));
                }
            }
        });
    }

    public boolean isHotDeployEnabled() {
        return hotDeployEnabled;
    }

    public void setHotDeployEnabled(boolean enabled) {
        this.hotDeployEnabled = enabled;
        // Enabling stores null rather than "true"; the constructor reads a null setting as
        // enabled.
        project.setSetting("hotDeploy", enabled ? null : "false", SettingScope.USER);

        projectSaver.saveProject(project);
    }

    /**
     * Returns a copy, so callers can't change the list this class iterates.
     */
    public List<Credentials<Path, Path>> getMappings() {
        loadMappings();

        return new ArrayList<>(deployMappings);
    }

    /**
     * Stored settings are rewritten only if some already exist or the new list differs from the
     * defaults, so a list equal to the defaults keeps being derived from the modules. Each pair is
     * saved relative to its root: <project>/modules/core/src with <tomcat>/conf/app-core becomes
     * "modules/core/src:conf/app-core".
     */
    public void setMappings(List<Credentials<Path, Path>> list) {
        appLock.runLocked(() -> {
            deployMappings.clear();
            // Without Tomcat the list is left empty, and the settings are still saved below.
            if (tomcatPath == null)
                return;

            deployMappings.addAll(list);

            List<String> mappings = project.getSettingValues("hotDeployMapping");
            if (!mappings.isEmpty() || !sameMappings(deployMappings, defaultMappings())) {
                project.getSettings().removeAll("hotDeployMapping");

                for (Credentials c : deployMappings) {
                    Path src = (Path) c.first;
                    Path dest = (Path) c.second;

                    Path relativeSrc = projectPath.relativize(src);
                    Path relativeDest = tomcatPath.relativize(dest);

                    project.getSettings().put("hotDeployMapping",
                            new SettingValue(FileUtils2.toPortablePath(relativeSrc) + ":" + FileUtils2.toPortablePath(relativeDest), SettingScope.PROJECT));
                }
            }
        });

        // Runs outside the lock and even when no mapping setting changed.
        settingsWriter.save(project.getSettings(), project.getPath());
    }

    /**
     * Compares position by position, so the same pairs in another order count as different.
     */
    private boolean sameMappings(List<Credentials<Path, Path>> l1, List<Credentials<Path, Path>> l2) {
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            Credentials c1 = l1.get(i);
            Credentials c2 = l2.get(i);
            if (!Objects.equals(c1.first, c2.first) || !Objects.equals(c1.second, c2.second)) {
                return false;
            }
        }

        return true;
    }

    private boolean isActive() {
        return hotDeployEnabled && startupComplete;
    }

    @Subscribe
    public void onStartupStateChanged(RunningStateChangedEvent event) {
        startupComplete = event.isRunning();
    }

    /**
     * A DELETE event undeploys and every other type deploys. A file inside global dependencies
     * matches two default pairs and is handled once for conf/app-core and once for conf/app.
     */
    @Subscribe
    public void onAsyncFileEvent(AppLockEvent event) {
        if (!isActive()) {
            return;
        }

        loadMappings();

        appLock.runLocked(() -> {
            for (Credentials credentials : deployMappings) {
                Path src = (Path) credentials.first;
                Path dest = (Path) credentials.second;

                if (event.getPath().startsWith(src)) {
                    if (event.getType() != AppLockEventType.DELETE) {
                        deployFile(src, dest, src.relativize(event.getPath()));
                    } else {
                        undeployFile(dest, src.relativize(event.getPath()));
                    }
                }
            }
        });
    }

    /**
     * Handles the same matching as onAsyncFileEvent, but the loop over deployMappings runs without
     * taking appLock.
     */
    @Subscribe
    public void onFileEvent(FileEvent event) {
        if (!isActive())
            return;

        loadMappings();

        for (Credentials credentials : deployMappings) {
            Path src = (Path) credentials.first;
            Path dest = (Path) credentials.second;

            if (event.getPath().startsWith(src)) {
                if (event.getType() != FileEventType.DELETE) {
                    deployFile(src, dest, src.relativize(event.getPath()));
                } else {
                    undeployFile(dest, src.relativize(event.getPath()));
                }
            }
        }
    }

    /**
     * Skips files that are missing or directories, entity descriptors, persistence configs of
     * modules and data stores, and Java sources of global dependencies. It then copies the file
     * and picks one follow-up by file kind: messages, service bean class, view, screen or menu
     * config, or front sources.
     */
    private void deployFile(Path src, Path dest, Path relativeFile) {
        Path file = src.resolve(relativeFile);

        // The file may have been removed between the event and this call.
        if (!Files.exists(file) || Files.isDirectory(file))
            return;

        for (ClassDescriptor descriptor : project.getEntities()) {
            // Compares the portable form of the path relative to the source root with each
            // descriptor's reference.
            if (FileUtils2.toPortablePath(relativeFile).equals(descriptor.getReference())) {
                return;
            }
        }

        for (Module module : project.getModules()) {
            if (module.getPersistenceConfig() != null && module.getPersistenceConfig().getRealPath().equals(file))
                return;
        }

        for (DataStore2 dataStore : project.getDataStores()) {
            if (dataStore instanceof DataStore) {
                if (((DataStore) dataStore).getPersistenceConfig().getRealPath().equals(file))
                    return;
            }
        }

        Module globalDependencies = project.findModule(GlobalDependencies.class);
        if (globalDependencies != null) {
            Path srcPath = globalDependencies.getSrcPath();
            if (file.startsWith(srcPath) && file.toFile().getName().endsWith(".java")) {
                return;
            }
        }

        Path absoluteDest = dest.resolve(relativeFile);

        notifier.showMessage("Hot deploy: " + projectPath.relativize(file) + " -> " + projectPath.relativize(dest));

        try {
            // The relative file can sit in subdirectories, e.g. com/x/screen.xml needs dest/com/x
            // to exist before the copy.
            Files.createDirectories(absoluteDest.getParent());
            Files.copy(file, absoluteDest, StandardCopyOption.REPLACE_EXISTING);
            // setWritable(true, false) grants write access to all users. If it fails, only a
            // warning is shown and deployment goes on.
            if (!absoluteDest.toFile().setWritable(true, false)) {
                notifier.showMessage("Warning: " + projectPath.relativize(absoluteDest) + " is read only");
            }
        } catch (IOException e) {
            // A failed copy is reported, but the reload steps below still run.
            eventBus.post(new ErrorEvent(this, e, false, true, true));
        }

        // A messages file only clears the messages cache and skips the service update and the
        // other reload checks.
        if (isMessagesFile(absoluteDest)) {
            clearMessagesCache();
            return;
        }

        // Every other deploy passes the services without a bean class name to serviceHandler,
        // whatever file changed.
        List<Service> serviceSrcs = project.getServices().stream()
                .filter(s -> s.getBeanClassName() == null).collect(Collectors.toList());
        serviceHandler.updateServices(serviceSrcs);

        for (Service service : project.getServices()) {
            if (service.getBeanClassName() == null)
                continue;
            // Path.endsWith compares whole trailing name elements, not string suffixes, so a Java
            // or Groovy source of a bean class triggers a class reload in the core app.
            if (file.endsWith(service.getBeanClassName().toFileName(".java"))
                    || file.endsWith(service.getBeanClassName().toFileName(".groovy"))) {
                reloadClass(relativeFile, getModulePrefix() + "-core");
                return;
            }
        }

        // The first match ends the method. Within each module, view configs are checked before the
        // screen and menu configs.
        for (Module module : project.getModules()) {
            for (ViewConfig viewConfig : module.getViewConfigs()) {
                if (viewConfig.getRealPath().equals(file)) {
                    resetViewRepository(module);
                    return;
                }
            }

            ScreenConfig screenConfig = module.getScreenConfig();
            if (screenConfig != null && screenConfig.getRealPath().equals(file)) {
                resetWindowConfig();
                return;
            }

            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig != null && menuConfig.getRealPath().equals(file)) {
                resetMenuConfig();
                return;
            }
        }

        // Any file under the front sources also redeploys the shell file.
        Module fileModule = project.findModule(FileModule.class);
        if (fileModule != null) {
            Path polymerSrcPath = fileModule.getSrcPath();
            if (file.startsWith(polymerSrcPath)) {
                deployPolymerShell(fileModule, dest);
            }
        }
    }

    /**
     * The qualified name from ResourceRef goes into the call text; a name of com.x.Foo gives the
     * trigger "cuba_ClassLoaderManager.reloadClass('com.x.Foo')". Failures are only logged.
     */
    private void reloadClass(Path relativeFile, String modulePrefix) {
        ResourceRef resourceRef = ResourceRef.fromPath(relativeFile);
        String parameter = resourceRef.getQualifiedName();
        String jmxMethod = String.format("cuba_ClassLoaderManager.reloadClass('%s')", parameter);
        try {
            createTrigger(modulePrefix, jmxMethod);
        } catch (Exception e) {
            log.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    /**
     * Does nothing when the target is already gone. The messages cache is cleared even if the
     * delete threw.
     */
    private void undeployFile(Path dest, Path relative) {
        Path absoluteDest = dest.resolve(relative);
        if (Files.exists(absoluteDest)) {
            notifier.showMessage("Hot deploy: removing " + relative + " from " + projectPath.relativize(dest));
            try {
                fileDeleter.delete(absoluteDest);
            } catch (IOException e) {
                eventBus.post(new ErrorEvent(this, e, false, true, true));
            }

            if (isMessagesFile(absoluteDest)) {
                clearMessagesCache();
            }
        }
    }

    private boolean isMessagesFile(Path path) {
        return messagesPattern.matcher(path.getFileName().toString()).matches();
    }

    /**
     * compareVersions gates this to platform versions from 5.1.0 on: "5.0.2" returns early, while
     * "5.1.0" writes the trigger.
     */
    private void clearMessagesCache() {
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();

        if (tomcatPath == null || VersionUtils.compareVersions(platformVersion, "5.1.0") < 0)
            return;

        try {
            createTrigger(getModulePrefix(), "cuba_Messages.clearCache");
        } catch (Exception e) {
            log.warn("Unable to clear messages cache: " + e);
        }
    }

    /**
     * Global dependencies reset both the main and the core app, core dependencies only the core
     * app, aggregate and core modules only the main app, and any other module nothing. A failure
     * for one app is logged and the next is still tried.
     */
    private void resetViewRepository(Module module) {
        if (tomcatPath == null) {
            return;
        }
        List<String> appModuleNames = new ArrayList<>();
        if (module instanceof GlobalDependencies) {
            appModuleNames.add(getModulePrefix());
            appModuleNames.add(getModulePrefix() + "-core");
        } else if (module instanceof CoreDependencies) {
            appModuleNames.add(getModulePrefix() + "-core");
        } else if (module instanceof AggregateModule || module instanceof CoreModule) {
            appModuleNames.add(getModulePrefix());
        }
        for (String prefix : appModuleNames) {
            try {
                createTrigger(prefix, "cuba_ViewRepository.reset");
            } catch (Exception e) {
                log.warn("Unable to clear ViewRepository: " + e);
            }
        }
    }

    // creates an empty trigger file under <tomcat>/temp/<app>/triggers named after the JMX call
    private void createTrigger(String prefix, String jmxMethod) throws IOException {

        try {
            Path file = Paths.get(tomcatPath.toString(), "temp", prefix, "triggers", jmxMethod);
            // The exists check together with catching FileAlreadyExistsException leaves a pending
            // trigger untouched, so repeated requests for the same call produce a single file.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.createFile(file);
            }
        } catch (FileAlreadyExistsException ignore) {
            // trigger file already present
        }
    }

    /**
     * Writes a reset trigger for the main app, not the core app.
     */
    private void resetWindowConfig() {
        if (tomcatPath == null) {
            return;
        }
        try {
            createTrigger(getModulePrefix(), "cuba_WindowConfig.reset");
        } catch (Exception e) {
            log.warn("Unable to clear WindowConfig cache: " + e);
        }
    }

    private void resetMenuConfig() {
        if (tomcatPath == null) {
            return;
        }
        try {
            createTrigger(getModulePrefix(), "cuba_MenuConfig.reset");
        } catch (Exception e) {
            log.warn("Unable to clear MenuConfig cache: " + e);
        }
    }

    /**
     * The shell is a path relative to the module and is copied into dest under its bare file name.
     * If dest is absolute, resolving it against tomcatPath returns it unchanged. The parent
     * directory is not created, and a failure only shows a message.
     */
    private void deployPolymerShell(Module fileModule, Path dest) {
        String shell = project.getPolymerProject().getDescriptor().getShell();
        if (StringUtils.isEmpty(shell)) {
            return;
        }
        Path shellSrcPath = Paths.get(fileModule.getPath().toString(), shell);
        try {
            Path shellDestPath = tomcatPath.resolve(Paths.get(dest.toString(), new File(shell).getName()));
            Files.copy(shellSrcPath, shellDestPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            notifier.showMessage("Unable to deploy unbundled polymer shell");
        }
    }

    private String getModulePrefix() {
        return project.getModulePrefix();
    }

    /**
     * Needs a non-null tomcatPath; with prefix "app" the destination is
     * <tomcat>/webapps/app-front/src.
     */
    private Credentials<Path, Path> createFrontMapping(FileModule fileModule) {
        Path dest = tomcatPath.resolve(Paths.get("webapps"
                , getModulePrefix() + "-front" + "/src"));

        return new Credentials<>(
                fileModule.getSrcPath(),
                dest
        );
    }
}
