/*
 * Copies edited project source files into a configured Tomcat installation and asks the running
 * apps to refresh affected caches. Event-bus handlers match each changed path against a list of
 * source-to-Tomcat directory pairs, copy or delete the file under the paired destination, then
 * create empty trigger files under Tomcat's temp directory for the apps to pick up. The pair list
 * is built lazily by init, from the "hotDeployMapping" setting or from the project's modules, and
 * is rebuilt after the Tomcat path or module prefix changes. File events act only while hot deploy
 * is enabled and the server is reported running; mapping rebuilds, edits and file-change tasks go
 * through the shared AppLock.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.serviced.ServiceLoader;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.ModulesPrefixChangeEvent;
import com.telsaria.studio.common.events.PolymerModuleCreatedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.ViewConfig;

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
import java.util.Set;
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
     * Persisted through the "hotDeploy" setting; volatile so a write from one thread is visible to
     * readers that do not take the lock.
     */
    private volatile boolean enabled;
    private volatile boolean serverStarted;

    /**
     * Ordered (source directory, Tomcat destination) pairs. One source can appear in several
     * pairs, so one change may be copied more than once. Package-private because the
     * FileChangeTask built in onFileChange receives this instance.
     */
    List<Pair<Path, Path>> directories = new ArrayList<>();

    Project project;
    private final ServiceLoader serviceLoader;
    private EventEngine eventEngine;
    private Console console;
    private FileProc fileProc;
    private RegisteredProjectsLoader projectsLoader;
    private AppLock lock;

    Path projectRoot;
    /**
     * Null when the project's Tomcat path is the "<unknown>" marker; callers check for null before
     * resolving against it.
     */
    volatile Path tomcatRoot;

    /**
     * False until init has filled directories; the Tomcat-path and prefix handlers reset it so the
     * next read or file event rebuilds the list.
     */
    private volatile boolean initialized;
    private ProjectStudioSettings studioSettings;

    /**
     * Matches the whole file name, e.g. "messages.properties" and "messages_fr.properties", but
     * not "mymessages.properties".
     */
    private final Pattern MP_PATTERN = Pattern.compile("messages.*\\.properties");

    private static final String TEMPLATES_PATH = "WEB-INF/templates";

    public HotDeployer(Project project,
                       ServiceLoader serviceLoader,
                       EventEngine eventEngine,
                       Console console,
                       FileProc fileProc,
                       RegisteredProjectsLoader projectsLoader,
                       AppLock lock,
                       ProjectStudioSettings studioSettings) {
        this.project = project;
        this.serviceLoader = serviceLoader;
        this.eventEngine = eventEngine;
        this.console = console;
        this.fileProc = fileProc;
        this.projectsLoader = projectsLoader;
        this.lock = lock;
        this.studioSettings = studioSettings;

        // Registration happens at construction, so the instance receives events from here until
        // stop unregisters it.
        eventEngine.register(this);

        projectRoot = Paths.get(project.getPath());
        if (!"<unknown>".equals(project.getTomcatPath()))
            tomcatRoot = Paths.get(project.getTomcatPath());

        String hotDeploySetting = project.getSettingsValue("hotDeploy");
        // An absent setting means enabled; otherwise Boolean.valueOf applies, so "TRUE" enables
        // while "false" or "yes" disables.
        this.enabled = hotDeploySetting == null || Boolean.valueOf(hotDeploySetting);
    }

    @PostConstruct
    public void start() {
    }

    @PreDestroy
    public void stop() {
        // Without this a discarded deployer would keep reacting to file events.
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onTomcatPathChange(TomcatPathChangeEvent event) {
        // The new path is read from the project, not from the event. Only the flag is reset; the
        // stale pairs stay until init rebuilds them.
        String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPath)) {
            tomcatRoot = null;
        } else {
            tomcatRoot = Paths.get(tomcatPath);
        }

        initialized = false;
    }

    @Subscribe
    public void onModulePrefixChange(ModulesPrefixChangeEvent event) {
        // The prefix is part of every default destination, e.g. conf/<prefix>-core, so the list
        // must be rebuilt.
        initialized = false;
    }

    @Subscribe
    public void onPolymerModuleCreation(PolymerModuleCreatedEvent event) {
        // Appends without resetting; if init has not run yet it will clear this entry, but the
        // defaults it computes include the same Polymer pair.
        if (tomcatRoot != null)
            directories.add(getPolymerHotDeployDir(project.getModule(Module.PolymerClient.class)));
    }

    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        // Acts only when the portal flag changed: the mapping is kept once while on and removed
        // when off. Turning the flag off also removes the portal module, so the mapping is found
        // by its Tomcat side.
        if (event.getChanges().isChanged("portal") && tomcatRoot != null) {
            Path portalDeployDir = getPortalTemplatesDeployDir();
            directories.removeIf(d -> portalDeployDir.equals(d.second));
            Module.Portal portalClient = project.getModuleOrNull(Module.Portal.class);
            if (project.isPortal() && portalClient != null) {
                directories.add(getPortalHotDeployDir(portalClient));
            }
        }
    }

    /**
     * Builds the pairs used when no mapping is stored. With prefix "app": global goes to
     * conf/app-core, and also to conf/app when a web module exists; core to conf/app-core; web and
     * gui to conf/app; Polymer to webapps/app-front/src; portal templates to
     * webapps/app-portal/WEB-INF/templates. Needs a non-null tomcatRoot and a Global module. Order
     * matters because equalsDirectories compares by position.
     */
    private List<Pair<Path, Path>> getDefaultDirectories() {
        List<Pair<Path, Path>> result = new ArrayList<>();

        Module.Global global = project.getModule(Module.Global.class);
        Path coreConfDir = tomcatRoot.resolve(Paths.get("conf", getModulePrefix() + "-core"));

        result.add(new Pair<>(global.getSrcPath(), coreConfDir));

        Module.Core core = project.getModuleOrNull(Module.Core.class);
        if (core != null)
            result.add(new Pair<>(core.getSrcPath(), coreConfDir));

        Module.Web web = project.getModuleOrNull(Module.Web.class);
        if (web != null) {
            Path webConfDir = tomcatRoot.resolve(Paths.get("conf", getModulePrefix()));

            result.add(new Pair<>(global.getSrcPath(), webConfDir));
            result.add(new Pair<>(web.getSrcPath(), webConfDir));

            Module gui = project.getModuleOrNull(Module.Gui.class);
            if (gui != null)
                result.add(new Pair<>(gui.getSrcPath(), webConfDir));
        }

        Module.PolymerClient polymerClient = project.getModuleOrNull(Module.PolymerClient.class);
        if (polymerClient != null) {
            result.add(getPolymerHotDeployDir(polymerClient));
        }

        Module.Portal portalClient = project.getModuleOrNull(Module.Portal.class);
        if (portalClient != null) {
            result.add(getPortalHotDeployDir(portalClient));
        }

        return result;
    }

    private void init() {
        if (initialized)
            return;

        lock.execute(() -> {
            // Set first so that a missing Tomcat root still counts as initialized, leaving an
            // empty list instead of retrying on every event.
            initialized = true;
            directories.clear();

            if (this.tomcatRoot == null) {
                return;
            }

            List<String> mappingSetting = project.getSettingsList("hotDeployMapping");
            // A stored mapping replaces the defaults entirely; only an empty setting falls back to
            // them.
            if (mappingSetting.isEmpty()) {
                directories.addAll(getDefaultDirectories());
            } else {
                for (String dirMapping : mappingSetting) {
                    // Each mapping is "src:dst". src is resolved against the project root and dst
                    // against the Tomcat root, e.g. "modules/core/src:conf/app-core".
                    // A colon after a leading drive letter and before a slash belongs to the path.
                    String[] parts = dirMapping.split(":(?!(?<=(?:^|:)[A-Za-z]:)[\\\\/])", 2);
                    // Entries with no separator are skipped without notice.
                    if (parts.length < 2) {
                        continue;
                    }
                    // Path.resolve returns an absolute argument unchanged, so absolute parts are
                    // used as written.
                    directories.add(new Pair<>(projectRoot.resolve(parts[0]), tomcatRoot.resolve(parts[1])));
                }
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Enabling writes null, removing the user setting so the enabled default applies; only
        // "false" is ever stored.
        project.setSettingsValue("hotDeploy", enabled ? null : "false", SettingsType.USER);
        projectsLoader.saveProjectAndSettings(project);
    }

    public List<Pair<Path, Path>> getDirectories() {
        init();
        // A copy, so callers cannot change the live list outside the lock.
        return new ArrayList<>(directories);
    }

    public void setDirectories(List<Pair<Path, Path>> list) {
        lock.execute(() -> {
            directories.clear();

            // With no Tomcat root the list is left empty and the stored mapping untouched, but
            // settings are still saved below.
            if (this.tomcatRoot == null) {
                return;
            }

            directories.addAll(list);

            // A list equal to the defaults is not stored when no mapping exists yet, so it keeps
            // following module changes. Once any mapping is stored, every later call rewrites it,
            // even when it matches the defaults.
            if (!project.getSettingsList("hotDeployMapping").isEmpty()
                    || !equalsDirectories(directories, getDefaultDirectories())) {

                project.getSettings().removeAll("hotDeployMapping");

                for (Pair<Path, Path> entry : directories) {
                    // Stored relative to the roots, e.g. /p/modules/core/src under root /p becomes
                    // "modules/core/src". Path.relativize throws IllegalArgumentException when one
                    // path is absolute and the other relative.
                    Path srcDir = projectRoot.relativize(entry.first);
                    Path dstDir = tomcatRoot.relativize(entry.second);

                    project.getSettings().put("hotDeployMapping",
                            new SettingsValue(StudioFiles.toUnix(srcDir) + ":" + StudioFiles.toUnix(dstDir), SettingsType.PROJECT));
                }
            }
        });

        // Runs after the locked block, saving whatever settings it left.
        studioSettings.saveSettings(project.getSettings(), project.getPath());
    }

    /**
     * Position-sensitive: the same pairs in a different order count as different and cause an
     * explicit mapping to be stored.
     */
    private boolean equalsDirectories(List<Pair<Path, Path>> a, List<Pair<Path, Path>> b) {
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++) {
            Pair<Path, Path> aPair = a.get(i);
            Pair<Path, Path> bPair = b.get(i);
            if (!Objects.equals(aPair.first, bPair.first) || !Objects.equals(aPair.second, bPair.second))
                return false;
        }
        return true;
    }

    private boolean isActive() {
        return enabled && serverStarted;
    }

    @Subscribe
    public void onRunningStateChange(RunningStateChangeEvent event) {
        // Until the first such event this stays false, so nothing is deployed.
        this.serverStarted = event.isRunning();
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (!isActive())
            return;

        // Called before taking the lock here because init takes the lock itself.
        init();

        lock.execute(new FileChangeTask(this, event));
    }

    @Subscribe
    public void onFileChangedInternally(FileChangeInternallyEvent event) {
        // Unlike onFileChange, this handler copies directly on the calling thread rather than
        // through the lock.
        if (!isActive()) return;

        init();

        // Every pair whose source contains the path acts. With default pairs,
        // /p/modules/global/src/com/a/x.xml becomes com/a/x.xml and is written to both
        // conf/app-core and conf/app.
        for (Pair<Path, Path> entry : directories) {
            Path srcDir = entry.first;
            Path dstDir = entry.second;
            if (event.getPath().startsWith(srcDir)) {
                if (event.getType() != FileChangeInternallyEvent.Type.DELETE)
                    deployFile(srcDir, dstDir, srcDir.relativize(event.getPath()));
                else
                    deleteFile(dstDir, srcDir.relativize(event.getPath()));
            }
        }
    }

    /**
     * Skips missing files, directories, entity files whose Unix-style relative path equals an
     * entity reference, persistence configs and Java sources of the global module. After copying,
     * it picks one cache action in order: messages, service bean class, view config, screen
     * config, menu config; the Polymer and portal actions that follow can both run.
     */
    void deployFile(Path srcDir, Path dstDir, Path relativeFile) {
        Path srcFile = srcDir.resolve(relativeFile);
        if (!Files.exists(srcFile) || Files.isDirectory(srcFile))
            return;

        for (Entity entity : project.getEntities()) {
            if (StudioFiles.toUnix(relativeFile).equals(entity.getReference()))
                return;
        }
        for (Module module : project.getModules()) {
            if (module.getPersistenceConfig() != null && module.getPersistenceConfig().getRealPath().equals(srcFile))
                return;
        }
        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof RdbmsStore) {
                RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                if (rdbmsStore.getPersistenceConfig().getRealPath().equals(srcFile))
                    return;
            }
        }

        Module global = project.getModuleOrNull(Module.Global.class);
        if (global != null && srcFile.startsWith(global.getSrcPath()) &&
                srcFile.toFile().getName().endsWith(".java")) {
            return;
        }

        Path target = dstDir.resolve(relativeFile);

        console.println("Hot deploy: " + projectRoot.relativize(srcFile) + " -> " + projectRoot.relativize(dstDir));
        try {
            Files.createDirectories(target.getParent());
            Files.copy(srcFile, target, StandardCopyOption.REPLACE_EXISTING);
            // setWritable(true, false) grants write access to all users, not just the owner;
            // failing leaves the copy as is, with a console warning.
            if (!target.toFile().setWritable(true, false))
                console.println("Warning: " + projectRoot.relativize(target) + " is read only");
        } catch (IOException e) {
            // The exception is posted but the cache steps below still run.
            eventEngine.post(new ExceptionEvent(this, e, false, true, true));
        }

        if (isMessagesProperties(target)) {
            clearMessagesCache();
            // Returning here keeps message files from triggering the bean reload below.
            return;
        }

        // Services without a bean class name are passed to loadBeans on every deployed file that
        // is not a messages file.
        List<Service> services = project.getServices().stream()
                .filter(service -> service.getBeanClassName() == null)
                .collect(Collectors.toList());
        serviceLoader.loadBeans(services);

        for (Service service : project.getServices()) {
            // Path.endsWith compares whole name elements, so the file matches only when its
            // trailing elements equal the bean class reference with a .java or .groovy extension.
            if (service.getBeanClassName() != null &&
                    (srcFile.endsWith(service.getBeanClassName().getReference(".java"))
                            || srcFile.endsWith(service.getBeanClassName().getReference(".groovy")))) {
                // Class reloads go only to the "<prefix>-core" app.
                reloadClass(relativeFile, getModulePrefix() + "-core");
                return;
            }
        }

        // The first module whose config file matches stops the search; within a module view
        // configs are checked before screen and menu configs.
        for (Module module : project.getModules()) {
            Set<ViewConfig> viewConfigs = module.getViewConfigs();
            for (ViewConfig viewConfig : viewConfigs) {
                if (viewConfig.getRealPath().equals(srcFile)) {
                    clearViewRepository(module);
                    return;
                }
            }

            ScreenConfig srcreenConfig = module.getScreenConfig();
            if (srcreenConfig != null && srcreenConfig.getRealPath().equals(srcFile)) {
                clearScreenConfigCache();
                return;
            }

            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig != null && menuConfig.getRealPath().equals(srcFile)) {
                clearMenuConfigCache();
                return;
            }
        }

        Module polymerClient = project.getModuleOrNull(Module.PolymerClient.class);
        if (polymerClient != null && srcFile.startsWith(polymerClient.getSrcPath())) {
            deployUnbundledPolymerShell(polymerClient, dstDir);
        }

        Module portalClient = project.getModuleOrNull(Module.Portal.class);
        if (portalClient != null && srcFile.startsWith(portalClient.getWebPath())) {
            clearPortalViewsCache();
        }
    }

    /**
     * Encodes the reload request in the trigger file's name, using the class name
     * ClassName.fromPath derives from the relative path. Failures are only logged.
     */
    private void reloadClass(Path relativeFile, String appName) {
        String trigger = String.format("cuba_ClassLoaderManager.reloadClass('%s')",
                ClassName.fromPath(relativeFile).getFull());
        try {
            createTriggerFile(appName, trigger);
        } catch (Exception e) {
            log.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    void deleteFile(Path dstDir, Path relativeFile) {
        Path target = dstDir.resolve(relativeFile);
        if (Files.exists(target)) {
            console.println("Hot deploy: removing " + relativeFile + " from " + projectRoot.relativize(dstDir));
            try {
                // Recursive, so a deleted source directory removes its whole copy.
                fileProc.deleteRecursively(target);
            } catch (IOException e) {
                eventEngine.post(new ExceptionEvent(this, e, false, true, true));
            }

            // Runs even when the delete failed and its exception was posted.
            if (isMessagesProperties(target)) {
                clearMessagesCache();
            }
        }
    }

    private boolean isMessagesProperties(Path srcFile) {
        // Only the file name is tested, so the directory holding it does not matter.
        return MP_PATTERN.matcher(srcFile.getFileName().toString()).matches();
    }

    private void clearMessagesCache() {
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        // Projects whose platform version BaseProjectVersions.compare orders before "5.1.0" get no
        // trigger; the trigger goes to the "<prefix>" app only.
        if (this.tomcatRoot == null || BaseProjectVersions.compare(platformVersion, "5.1.0") < 0) {
            return;
        }

        try {
            createTriggerFile(getModulePrefix(), "cuba_Messages.clearCache");
        } catch (Exception e) {
            log.warn("Unable to clear messages cache: " + e);
        }
    }

    private void clearViewRepository(Module module) {
        if (this.tomcatRoot == null) {
            return;
        }

        // Modules of types other than those listed below get no trigger at all.
        List<String> appNames = new ArrayList<>();
        if (module instanceof Module.Global) {
            /**
             * For global module, 2 appNames:
             * ${modulePrefix}-core and ${modulePrefix}
             */
            appNames.add(getModulePrefix());
            appNames.add(getModulePrefix() + "-core");
        } else if (module instanceof Module.Core) {
            appNames.add(getModulePrefix() + "-core");
        } else if (module instanceof Module.Gui || module instanceof Module.Web) {
            appNames.add(getModulePrefix());
        }

        // Each app is tried on its own, so a failure for one still lets the other be triggered.
        for (String appName : appNames) {
            try {
                createTriggerFile(appName, "cuba_ViewRepository.reset");
            } catch (Exception e) {
                log.warn("Unable to clear ViewRepository: " + e);
            }
        }
    }

    /**
     * Creates an empty file at <tomcat>/temp/<appName>/triggers/<fileName>; only its presence
     * matters. An existing file is left alone, and FileAlreadyExistsException covers another
     * creator winning between the exists check and createFile.
     */
    private void createTriggerFile(String appName, String fileName) throws IOException {
        try {
            Path triggerFile = Paths.get(tomcatRoot.toString(),
                    "temp", appName, "triggers", fileName);

            if (!Files.exists(triggerFile)) {
                Files.createDirectories(triggerFile.getParent());
                Files.createFile(triggerFile);
            }
        } catch (FileAlreadyExistsException ignored) {
        }
    }

    private void clearScreenConfigCache() {
        if (this.tomcatRoot == null) {
            return;
        }

        try {
            // Screen config lives in the "<prefix>" app only.
            createTriggerFile(getModulePrefix(), "cuba_WindowConfig.reset");
        } catch (Exception e) {
            log.warn("Unable to clear WindowConfig cache: " + e);
        }
    }

    private void clearMenuConfigCache() {
        if (this.tomcatRoot == null) {
            return;
        }

        try {
            // Menu config lives in the "<prefix>" app only.
            createTriggerFile(getModulePrefix(), "cuba_MenuConfig.reset");
        } catch (Exception e) {
            log.warn("Unable to clear MenuConfig cache: " + e);
        }
    }

    private void clearPortalViewsCache() {
        if (this.tomcatRoot == null) {
            return;
        }

        try {
            // Sent to the "<prefix>-portal" app, matching the webapp used by
            // getPortalTemplatesDeployDir.
            createTriggerFile(getModulePrefix() + "-" + "portal", "cuba_ThymeleafViewsCacheInvalidation.clearViewsCache");
        } catch (Exception e) {
            log.warn("Unable to clear Thymeleaf views cache: " + e);
        }
    }

    /**
     * The shell named in the Polymer descriptor is copied from the module root, not its source
     * directory, into dstDir under its file name alone, e.g. "src/my-app.html" becomes
     * dstDir/my-app.html. An empty or null name does nothing, and a failed copy only prints a
     * console note.
     */
    private void deployUnbundledPolymerShell(Module polymerClient, Path dstDir) {
        String shellFileName = project.getPolymerProject().getDescriptor().getShell();

        if (StringUtils.isEmpty(shellFileName)) {
            return;
        }

        Path shellFilePath = Paths.get(polymerClient.getPath().toString(), shellFileName);

        try {
            // Path.resolve returns an absolute dstDir unchanged, so the copy goes to dstDir itself
            // when it is absolute.
            Files.copy(shellFilePath, tomcatRoot.resolve(Paths.get(dstDir.toString(), new File(shellFileName).getName())), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            console.println("Unable to deploy unbundled polymer shell");
        }
    }

    /**
     * Read from the project on each call, so derived names follow prefix changes.
     */
    String getModulePrefix() { return project.getModulePrefix(); }

    private Pair<Path, Path> getPolymerHotDeployDir(Module.PolymerClient polymerClient) {
        // With prefix "app": <tomcat>/webapps/app-front/src.
        Path polymerAppDir = tomcatRoot.resolve(Paths.get("webapps", getModulePrefix() + "-" + "front" + "/src"));
        return new Pair<>(polymerClient.getSrcPath(), polymerAppDir);
    }

    private Pair<Path, Path> getPortalHotDeployDir(Module.Portal portalClient) {
        // Pairs <web path>/WEB-INF/templates with the portal webapp's templates directory.
        return new Pair<>(portalClient.getWebPath().resolve(TEMPLATES_PATH), getPortalTemplatesDeployDir());
    }

    private Path getPortalTemplatesDeployDir() {
        // Shared with onProjectChanged, which finds the portal pair by this destination after the
        // portal module is gone.
        return tomcatRoot.resolve(Paths.get("webapps", getModulePrefix() + "-" + "portal", TEMPLATES_PATH));
    }
}
