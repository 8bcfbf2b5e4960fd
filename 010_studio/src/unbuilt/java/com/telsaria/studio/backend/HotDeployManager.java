/*
 * Copies changed project files into a running application server's directories and asks the server
 * to drop caches by creating trigger files. Each mapping pairs a project source root with a server
 * target directory. Mappings come from "hotDeployMapping" settings or, when there are none, from
 * defaults built per module; they are rebuilt lazily on the task executor after events mark them
 * stale. Event-bus handlers track the server's running state and file changes. A change under a
 * mapping's source root is copied or deleted only while hot deploy is enabled and the server runs,
 * and the kind of file decides which cache trigger follows the copy.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.m.SettingEntry;
import com.telsaria.studio.backend.m.SettingScope;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.pm.ProjectTracker;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.remoting.ServiceGenerator;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.events.AnnotatedEventMarker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.FrontAppAddedEvent;
import com.telsaria.studio.common.events.ObjectHolder;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.ModuleResource;
import com.telsaria.studio.common.model.XmlFile;
import com.telsaria.studio.common.model.XmlResource2;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.GuiModule;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for deploy changed files to a
 * currently running application server.
 */
public class HotDeployManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Volatile because event handlers read it. It is persisted through the "hotDeploy" setting,
     * where a missing value means enabled.
     */
    private volatile boolean hotDeployEnabled;
    /**
     * Written only by onServerStateChanged. Together with hotDeployEnabled, it gates both
     * file-change handlers through isActive.
     */
    private volatile boolean serverActive;

    /**
     * In each pair, first is the project source root and second is the server target root. The
     * list is rebuilt on the executor by refreshMappings and setMappings, and the front-app and
     * portal events append to it.
     */
    private List<Credentials<Path, Path>> deployMappings = new ArrayList<>();

    private Project project;
    private final ServiceGenerator serviceGenerator;
    private EventHub eventBus;
    private ErrorReporter notifier;
    private ProjectFileService fileOperations;
    private ProjectTracker projectTracker;
    private BackendServices taskExecutor;

    private Path projectPath;
    /**
     * Null whenever the project reports "<unknown>". Steps that resolve against the server check
     * it before use.
     */
    private volatile Path tomcatPath;

    /**
     * Cleared by project reload and reset events. Set to true by the refresh task.
     */
    private volatile boolean mappingsLoaded;

    private StudioSettingsStore settingsStore;

    /**
     * Matches the whole file name, for example "messages.properties" or "messages_fr.properties",
     * but not "app-messages.properties".
     */
    private final Pattern messagesPattern = Pattern.compile("messages.*\\.properties");

    private static final String TEMPLATES_DIR = "WEB-INF/templates";

    public HotDeployManager(Project project,
                            ServiceGenerator serviceGenerator,
                            EventHub eventBus,
                            ErrorReporter notifier,
                            ProjectFileService fileOperations,
                            ProjectTracker projectTracker,
                            BackendServices taskExecutor,
                            StudioSettingsStore settingsStore) {
        this.project = project;
        this.serviceGenerator = serviceGenerator;
        this.eventBus = eventBus;
        this.notifier = notifier;
        this.fileOperations = fileOperations;
        this.projectTracker = projectTracker;
        this.taskExecutor = taskExecutor;
        this.settingsStore = settingsStore;

        this.eventBus.register(this);

        projectPath = Paths.get(project.getPath());

        if (!"<unknown>".equals(project.getTomcatPath())) {
            tomcatPath = Paths.get(project.getTomcatPath());
        }

        String setting = project.getSetting("hotDeploy");
        // A missing setting enables hot deploy. Any value other than "true" (case-insensitive)
        // disables it, so "no" disables.
        hotDeployEnabled = setting == null || Boolean.valueOf(setting);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Re-reads the server path, because a reload can change it, and marks the mappings stale so
     * the next getMappings call or file change rebuilds them.
     */
    @Subscribe
    public void onProjectReloaded(ObjectHolder event) {
        String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPath)) {
            this.tomcatPath = null;
        } else {
            this.tomcatPath = Paths.get(tomcatPath);
        }

        mappingsLoaded = false;
    }

    @Subscribe
    public void resetMappings(AnnotatedEventMarker marker) {
        mappingsLoaded = false;
    }

    /**
     * Appends directly to the current list without marking it stale. It is skipped without a
     * server path because frontMapping resolves against that path.
     */
    @Subscribe
    public void onFrontAppAdded(FrontAppAddedEvent event) {
        if (tomcatPath != null)
            deployMappings.add(frontMapping(project.getModule(PolymerClientModule.class)));
    }

    /**
     * Acts only when the change touches "portal", the project is now a portal, a PortalModule
     * exists and a server path is known.
     */
    @Subscribe
    public void onPortalConfigChanged(ModelEntityEvent event) {
        if (event.getChanges().includes("portal")) {
            if (project.isPortal()) {
                PortalModule portalModule = project.findModule(PortalModule.class);
                if (portalModule != null && tomcatPath != null) {
                    deployMappings.add(portalMapping(portalModule));
                }
            }
        }
    }

    /**
     * Needs a non-null tomcatPath and a GlobalModule. The global sources go to the core config dir
     * and, when a WebModule exists, to the app config dir as well. With prefix "app", these are
     * conf/app-core and conf/app. The order (global, core, global, web, gui, front, portal)
     * matters because mappingsEqual compares lists by position.
     */
    private List<Credentials<Path, Path>> defaultMappings() {
        List<Credentials<Path, Path>> mappings = new ArrayList<>();

        GlobalModule globalModule = project.getModule(GlobalModule.class);
        Path coreConfPath = tomcatPath.resolve(Paths.get("conf", getModulePrefix() + "-core"));
        mappings.add(new Credentials<>(globalModule.getSrcPath(), coreConfPath));

        CoreModule coreModule = project.findModule(CoreModule.class);
        if (coreModule != null) {
            mappings.add(new Credentials<>(coreModule.getSrcPath(), coreConfPath));
        }

        WebModule webModule = project.findModule(WebModule.class);

        if (webModule != null) {
            Path appConfPath = tomcatPath.resolve(Paths.get("conf", getModulePrefix()));
            mappings.add(new Credentials<>(globalModule.getSrcPath(), appConfPath));
            mappings.add(new Credentials<>(webModule.getSrcPath(), appConfPath));

            AbstractModule guiModule = project.findModule(GuiModule.class);
            if (guiModule != null) {
                mappings.add(new Credentials<>(guiModule.getSrcPath(), appConfPath));
            }
        }

        PolymerClientModule polymerModule = project.findModule(PolymerClientModule.class);
        if (polymerModule != null) {
            mappings.add(frontMapping(polymerModule));
        }

        PortalModule portalModule = project.findModule(PortalModule.class);
        if (portalModule != null) {
            mappings.add(portalMapping(portalModule));
        }

        return mappings;
    }

    /**
     * The flag is set when the task starts, not when it finishes. With no
     * server path the list stays empty and still counts as loaded until a reset event.
     */
    private void refreshMappings() {
        if (mappingsLoaded) {
            return;
        }

        taskExecutor.execute(() -> {
            mappingsLoaded = true;
            deployMappings.clear();

            if (tomcatPath == null) {
                return;
            }

            List<String> mappingSettings = project.getSettingValues("hotDeployMapping");

            if (mappingSettings.isEmpty()) {
                deployMappings.addAll(defaultMappings());
            } else {
                for (String mapping : mappingSettings) {
                    // Each setting is "src:dst", with src relative to the project and dst relative
                    // to the server, e.g. "modules/web/src:conf/app". It is split at the first
                    // separating colon, and a setting without one is skipped.
                    // A colon after a leading drive letter and before a slash belongs to the path.
                    String[] strings = mapping.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                    if (strings.length < 2) {
                        continue;
                    }
                    // Relative setting paths are resolved against the project and server roots. An
                    // absolute path, such as one with a drive letter, is returned unchanged by
                    // Path.resolve.
                    Credentials<Path, Path> deployMapping = new Credentials<>(
                            projectPath.resolve(strings[0]),
                            tomcatPath.resolve(strings[1])
                    );
                    deployMappings.add(deployMapping);
                }
            }
        });
    }

    public boolean isHotDeployEnabled() {
        return hotDeployEnabled;
    }

    /**
     * Enabling stores null and disabling stores "false". The constructor reads both forms back
     * correctly.
     */
    public void setHotDeployEnabled(boolean hotDeployEnabled) {
        this.hotDeployEnabled = hotDeployEnabled;
        project.putSetting("hotDeploy", hotDeployEnabled ? null : "false", SettingScope.USER);
        projectTracker.save(project);
    }

    /**
     * Returns a copy taken at this moment. Because the refresh runs as a task, the copy holds
     * whatever the list contains when this line executes.
     */
    public List<Credentials<Path, Path>> getMappings() {
        refreshMappings();

        return new ArrayList<>(deployMappings);
    }

    /**
     * Settings are rewritten only when some already exist or the new list differs from the
     * defaults. A list equal to the defaults with no stored settings therefore stays unsaved, and
     * the defaults keep applying. Each pair is stored as portable relative paths, for example
     * "modules/web/src:conf/app".
     */
    public void setMappings(List<Credentials<Path, Path>> mappings) {
        taskExecutor.execute(() -> {
            deployMappings.clear();

            if (tomcatPath == null) {
                return;
            }

            deployMappings.addAll(mappings);

            List<String> mappingSettings = project.getSettingValues("hotDeployMapping");
            if (!mappingSettings.isEmpty() || !mappingsEqual(deployMappings, defaultMappings())) {
                project.getSettings().removeAll("hotDeployMapping");
                for (Credentials<Path, Path> mapping : deployMappings) {

                    Path srcPath = projectPath.relativize(mapping.first);
                    Path webPath = tomcatPath.relativize(mapping.second);

                    project.getSettings().put("hotDeployMapping", new SettingEntry(FileUtils2.toPortablePath(srcPath) + ":" + FileUtils2.toPortablePath(webPath), SettingScope.PROJECT));
                }
            }
        });

        settingsStore.writeSettings(project.getSettings(), project.getPath());
    }

    /**
     * Compares pair by pair in order, so the same pairs in a different order count as unequal.
     */
    private boolean mappingsEqual(List<Credentials<Path, Path>> list1, List<Credentials<Path, Path>> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }

        for (int i = 0; i < list1.size(); i++) {
            Credentials<Path, Path> v1 = list1.get(i);
            Credentials<Path, Path> v2 = list2.get(i);
            if (!Objects.equals(v1.first, v2.first) || !Objects.equals(v1.second, v2.second)) {
                return false;
            }
        }

        return true;
    }

    private boolean isActive() {
        return hotDeployEnabled && serverActive;
    }

    @Subscribe
    public void onServerStateChanged(RunningStateChangeEvent inspected) {
        serverActive = inspected.isRunning();
    }

    /**
     * External changes are handled on the executor. Every mapping whose source root contains the
     * path is handled, so one file can go to several targets, for example global sources to both
     * config dirs.
     */
    @Subscribe
    public void onFileChanged(FileChangeEvent fileChanged) {
        if (!isActive()) {
            return;
        }

        refreshMappings();

        taskExecutor.execute(() -> {
            for (Credentials<Path, Path> deployMapping : deployMappings) {
                Path srcRoot = deployMapping.first;
                Path webRoot = deployMapping.second;

                if (fileChanged.getPath().startsWith(srcRoot)) {
                    if (fileChanged.getType() != FileChangeEvent.Type.DELETE) {
                        deployFile(srcRoot, webRoot, srcRoot.relativize(fileChanged.getPath()));
                    } else {
                        undeployFile(webRoot, srcRoot.relativize(fileChanged.getPath()));
                    }
                }
            }
        });
    }

    /**
     * Unlike onFileChanged, this runs on the calling thread.
     */
    @Subscribe
    public void onFileChangedInternally(FileChangeInternallyEvent fileChanged) {
        if (!isActive()) {
            return;
        }

        refreshMappings();

        for (Credentials<Path, Path> deployMapping : deployMappings) {
            Path srcRoot = deployMapping.first;
            Path webRoot = deployMapping.second;

            if (fileChanged.getPath().startsWith(srcRoot)) {
                if (fileChanged.getType() != FileChangeInternallyEvent.Type.DELETE) {
                    deployFile(srcRoot, webRoot, srcRoot.relativize(fileChanged.getPath()));
                } else {
                    undeployFile(webRoot, srcRoot.relativize(fileChanged.getPath()));
                }
            }
        }
    }

    /**
     * Skips missing paths, directories, entity reference files, persistence configs and
     * global-module .java files. After copying, the first matching kind triggers exactly one cache
     * reset and returns, checked in this order: messages, service class, view config, screen
     * config, menu config. Only if none matched are the front-end shell and portal template steps
     * checked.
     */
    private void deployFile(Path srcRoot, Path webRoot, Path name) {
        Path src = srcRoot.resolve(name);
        if (!Files.exists(src) || Files.isDirectory(src)) {
            return;
        }
        for (Entity entity : project.getEntities()) {
            // The relative name is converted to portable form before comparison, so separators
            // match on any OS.
            if (FileUtils2.toPortablePath(name).equals(entity.getReference())) {
                return;
            }
        }
        for (AbstractModule module : project.getModules()) {
            if (module.getPersistenceConfig() != null
                    && module.getPersistenceConfig().getRealPath().equals(src)) {
                return;
            }
        }
        for (DataStore store : project.getDataStores()) {
            if (store instanceof RdbmsStore
                    && ((RdbmsStore) store).getPersistenceConfig().getRealPath().equals(src)) {
                return;
            }
        }

        GlobalModule globalModule = project.findModule(GlobalModule.class);
        if (globalModule != null
                && src.startsWith(globalModule.getSrcPath())
                && src.toFile().getName().endsWith(".java")) {
            return;
        }

        Path dst = webRoot.resolve(name);
        notifier.showMessage("Hot deploy: " + projectPath.relativize(src) + " -> " + projectPath.relativize(webRoot));

        try {
            Files.createDirectories(dst.getParent());

            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            // Makes the copy writable by all users. A failure only produces a warning.
            if (!dst.toFile().setWritable(true, false)) {
                notifier.showMessage("Warning: " + projectPath.relativize(dst) + " is read only");
            }
        } catch (IOException e) {
            // Copy failures are posted as an ErrorEvent, and the cache steps below still run.
            eventBus.post(new ErrorEvent(this, e, false, true, true));
        }

        if (isMessagesFile(dst)) {
            clearMessagesCache();
            return;
        }

        // Services without a bean class name are passed to findServiceBeans before any class names
        // are matched against the source path below.
        List<BeanDefinition> beans = project.getServices().stream()
                .filter(service -> service.getBeanClassName() == null)
                .collect(Collectors.toList());
        serviceGenerator.findServiceBeans(beans);

        for (BeanDefinition bean : project.getServices()) {
            // A service matches when the source path ends with its class name's file path plus
            // ".java" or ".groovy". A match triggers a class reload in the core web app.
            if (bean.getBeanClassName() != null &&
                    (src.endsWith(bean.getBeanClassName().toFileName(".java")) ||
                            src.endsWith(bean.getBeanClassName().toFileName(".groovy")))) {
                clearClassCache(name, getModulePrefix() + "-core");
                return;
            }
        }

        for (AbstractModule module : project.getModules()) {
            for (ModuleResource moduleResource : module.getViewConfigs()) {
                if (moduleResource.getRealPath().equals(src)) {
                    clearViewCache(module);
                    return;
                }
            }
            XmlFile xmlFile = module.getScreenConfig();
            if (xmlFile != null && xmlFile.getRealPath().equals(src)) {
                clearWindowConfigCache();
                return;
            }
            XmlResource2 menuConfig = module.getMenuConfig();
            if (menuConfig != null && menuConfig.getRealPath().equals(src)) {
                clearMenuConfigCache();
                return;
            }
        }

        // Any change under the front module's sources also recopies its shell file into the same
        // target root.
        AbstractModule polymerModule = project.findModule(PolymerClientModule.class);
        if (polymerModule != null) {
            if (src.startsWith(polymerModule.getSrcPath())) {
                deployPolymerShell(polymerModule, webRoot);
            }
        }

        AbstractModule portalModule = project.findModule(PortalModule.class);
        if (portalModule != null) {
            if (src.startsWith(portalModule.getWebPath())) {
                clearThymeleafCache();
            }
        }
    }

    /**
     * The class name comes from the path relative to the source root, and the trigger file name
     * embeds it. Errors, including a missing server path, are logged and not thrown.
     */
    private void clearClassCache(Path name, String moduleName) {
        String className = ClassNames.fromPath(name).getFqn();
        String trigger = String.format("cuba_ClassLoaderManager.reloadClass('%s')", className);

        try {
            triggerReload(moduleName, trigger);
        } catch (Exception e) {
            logger.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    /**
     * Acts only if the deployed copy exists. tryDelete publishes an internal DELETE event, which
     * onFileChangedInternally also receives.
     */
    private void undeployFile(Path webRoot, Path name) {
        Path dst = webRoot.resolve(name);
        if (!Files.exists(dst)) {
            return;
        }

        notifier.showMessage("Hot deploy: removing " + name + " from " + projectPath.relativize(webRoot));

        fileOperations.tryDelete(dst);

        if (isMessagesFile(dst)) {
            clearMessagesCache();
        }
    }

    private boolean isMessagesFile(Path file) {
        Matcher m = messagesPattern.matcher(file.getFileName().toString());
        return m.matches();
    }

    /**
     * Skipped without a server path, or when compareVersions ranks the platform version below
     * 5.1.0.
     */
    private void clearMessagesCache() {

        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        if (tomcatPath == null || ProjectUtils.compareVersions(platformVersion, "5.1.0") < 0) {
            return;
        }

        try {
            triggerReload(getModulePrefix(), "cuba_Messages.clearCache");
        } catch (Exception e) {
            logger.warn("Unable to clear messages cache: " + e);
        }
    }

    private void clearViewCache(AbstractModule module) {
        if (tomcatPath == null) {
            return;
        }

        List<String> moduleNameList = new ArrayList<>();

        // The module kind decides the target web apps: global goes to both app and core, core goes
        // to core, and gui or web go to the app. Any other kind gets no trigger.
        if (module instanceof GlobalModule) {
            moduleNameList.add(getModulePrefix());
            moduleNameList.add(getModulePrefix() + "-core");
        } else if (module instanceof CoreModule) {
            moduleNameList.add(getModulePrefix() + "-core");
        } else if (module instanceof GuiModule || module instanceof WebModule) {
            moduleNameList.add(getModulePrefix());
        }

        for (String name : moduleNameList) {
            try {
                triggerReload(name, "cuba_ViewRepository.reset");
            } catch (Exception e) {
                logger.warn("Unable to clear ViewRepository: " + e);
            }
        }
    }

    /**
     * Creates an empty file at <server>/temp/<module>/triggers/<trigger> and leaves an existing
     * one in place. A file created by another writer in the meantime raises
     * FileAlreadyExistsException, which is ignored. Other IO errors reach the callers, which log
     * them.
     */
    private void triggerReload(String moduleName, String triggerReload) throws IOException {
        try {
            Path triggerPath = Paths.get(tomcatPath.toString(), "temp", moduleName, "triggers", triggerReload);
            if (!Files.exists(triggerPath)) {
                Files.createDirectories(triggerPath.getParent());
                Files.createFile(triggerPath);
            }
        } catch (FileAlreadyExistsException ignored) {}
    }

    private void clearWindowConfigCache() {
        if (tomcatPath == null) {
            return;
        }

        try {
            triggerReload(getModulePrefix(), "cuba_WindowConfig.reset");
        } catch (Exception e) {
            logger.warn("Unable to clear WindowConfig cache: " + e);
        }
    }

    private void clearMenuConfigCache() {
        if (tomcatPath == null) {
            return;
        }

        try {
            triggerReload(getModulePrefix(), "cuba_MenuConfig.reset");
        } catch (Exception e) {
            logger.warn("Unable to clear MenuConfig cache: " + e);
        }
    }

    private void clearThymeleafCache() {
        if (tomcatPath == null) {
            return;
        }

        try {
            triggerReload(getModulePrefix() + "-" + "portal", "cuba_ThymeleafViewsCacheInvalidation.clearViewsCache");
        } catch (Exception e) {
            logger.warn("Unable to clear Thymeleaf views cache: " + e);
        }
    }

    /**
     * The shell path from the descriptor is relative to the module path and is copied into webRoot
     * under its file name only. Because webRoot is absolute, resolving it against the server path
     * returns webRoot itself. An empty shell value does nothing.
     */
    private void deployPolymerShell(AbstractModule module, Path webRoot) {
        String shell = project.getPolymerProject().getDescriptor().getShell();
        if (StringUtils.isEmpty(shell)) {
            return;
        }
        Path srcShell = Paths.get(module.getPath().toString(), shell);
        try {
            Files.copy(srcShell, tomcatPath.resolve(Paths.get(webRoot.toString(), new File(shell).getName())), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            notifier.showMessage("Unable to deploy unbundled polymer shell");
        }
    }

    private String getModulePrefix() {
        return project.getModulePrefix();
    }

    /**
     * Maps the front module's sources to webapps/<prefix>-front/src under the server path.
     */
    private Credentials<Path, Path> frontMapping(PolymerClientModule polymerModule) {
        Path webAppPath = tomcatPath.resolve(Paths.get("webapps", getModulePrefix() + "-front" + "/src"));

        return new Credentials<>(polymerModule.getSrcPath(), webAppPath);
    }

    /**
     * Maps <portal web path>/WEB-INF/templates to webapps/<prefix>-portal/WEB-INF/templates under
     * the server path.
     */
    private Credentials<Path, Path> portalMapping(PortalModule portalModule) {
        Path webAppPath = tomcatPath
                .resolve(Paths.get("webapps", getModulePrefix() + "-" + "portal", TEMPLATES_DIR));

        return new Credentials<>(portalModule.getWebPath().resolve(TEMPLATES_DIR), webAppPath);
    }
}
