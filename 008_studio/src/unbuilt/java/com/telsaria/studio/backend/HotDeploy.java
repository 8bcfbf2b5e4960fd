/*
 * Keeps a running Tomcat in step with the project's sources. On file events it copies changed
 * files into the mapped deployment directories and removes deleted ones. It then creates empty
 * trigger files under <tomcat>/temp/<module>/triggers, named by expressions such as
 * "cuba_WindowConfig.reset". Work happens only while hot deploy is enabled and the last
 * running-state event reported running. The mapping list is reloaded through scheduleRefresh at
 * most once until a Tomcat path change or reset event clears reloadPending, and both event
 * handlers and executor tasks read it.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.baseprojects.ProjectSession;
import com.telsaria.studio.backend.service.ServiceSourceSync;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingsStorage;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.events.EntityChangeType;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.InternalFileChangeEvent;
import com.telsaria.studio.common.events.Placeholder;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.ValueBox;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.ModuleDocument2;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlConfig;
import com.telsaria.studio.common.model.XmlResource2;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotDeploy {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * These flags are volatile so that a change made by the setter or by an event handler on one
     * thread is seen on the others.
     */
    private volatile boolean hotDeployEnabled;
    private volatile boolean uiReady;

    List<Pair<Path, Path>> mappings = new ArrayList<>();

    Project project;
    private final ServiceSourceSync serviceChecker;
    private ProjectEventBus eventBus;
    private ErrorNotifier console;
    private ManagedFileOperations fileRemover;
    private ProjectSession persistence;
    private TaskExecutor taskExecutor;

    Path basePath;
    /**
     * Null while the project reports "<unknown>". The view, window, menu and messages resets skip
     * their trigger when it is null.
     */
    volatile Path tomcatPath;
    /**
     * Set when a mapping reload has been submitted. Only onTomcatPathChanged and onDeployReset
     * clear it, so until then further refresh requests do nothing.
     */
    private volatile boolean reloadPending;
    private SettingsStorage settingsWriter;

    /**
     * Matches the whole file name, for example "messages.properties" and "messages_fr.properties"
     * but not "my_messages.properties".
     */
    private final Pattern messagesPattern = Pattern.compile("messages.*\\.properties");

    public HotDeploy(Project project, ServiceSourceSync serviceChecker, ProjectEventBus eventBus,
                     ErrorNotifier console, ManagedFileOperations fileRemover, ProjectSession persistence,
                     TaskExecutor taskExecutor, SettingsStorage settingsWriter) {
        this.project = project;
        this.serviceChecker = serviceChecker;
        this.eventBus = eventBus;
        this.console = console;
        this.fileRemover = fileRemover;
        this.persistence = persistence;
        this.taskExecutor = taskExecutor;
        this.settingsWriter = settingsWriter;
        eventBus.register(this);

        basePath = Paths.get(project.getPath());

        // The literal "<unknown>" marks an unset Tomcat path and leaves tomcatPath null.
        if (!"<unknown>".equals(project.getTomcatPath())) {
            tomcatPath = Paths.get(project.getTomcatPath());
        }

        String value = project.getSetting("hotDeploy");
        // A missing setting means enabled. Otherwise Boolean.valueOf decides, so only "true" in
        // any letter case enables and "yes" disables.
        hotDeployEnabled = value == null || Boolean.valueOf(value);
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onTomcatPathChanged(ValueBox valueBox) {
        // The boxed value is not used; the path is re-read from the project. Clearing
        // reloadPending lets the next request reload the mappings for the new root.
        String value = project.getTomcatPath();
        if ("<unknown>".equals(value)) {
            tomcatPath = null;
        } else {
            tomcatPath = Paths.get(value);
        }
        reloadPending = false;
    }

    @Subscribe
    public void onDeployReset(Placeholder placeholder) {
        reloadPending = false;
    }

    private void scheduleRefresh() {
        if (reloadPending) {
            return;
        }
        reloadPending = true;
        taskExecutor.execute(new DefaultMappingLoader(this));
    }

    public boolean isHotDeployEnabled() {
        return hotDeployEnabled;
    }

    public void setHotDeployEnabled(boolean hotDeployEnabled) {
        this.hotDeployEnabled = hotDeployEnabled;
        // Enabled is stored as a null value and disabled as "false", which matches the
        // constructor's rule that a missing setting means enabled.
        project.setSetting("hotDeploy", hotDeployEnabled ? null : "false", SettingScope.USER);
        persistence.saveProject(project);
    }

    public List<Pair<Path, Path>> getMappings() {
        // The copy is taken right after the reload is handed to the executor, so it may not yet
        // include the reloaded pairs.
        scheduleRefresh();
        return new ArrayList<>(mappings);
    }

    public void setMappings(List<Pair<Path, Path>> list) {
        taskExecutor.execute(new MappingSaveTask(this, list));
        settingsWriter.writeSettings(project.getSettings(), project.getPath());
    }

    private boolean isActive() {
        return hotDeployEnabled && uiReady;
    }

    @Subscribe
    public void onReadyChanged(RunningStateChangeEvent e) {
        uiReady = e.isRunning();
    }

    @Subscribe
    public void onFileModified(FileChangeEvent changeEvent) {
        // Both file handlers drop events that arrive while inactive; nothing is queued for later.
        if (!isActive()) {
            return;
        }
        scheduleRefresh();
        // The deploy runs on the executor, whereas onFileEvent deploys on the thread that delivers
        // the event.
        taskExecutor.execute(new FileChangeTask(this, changeEvent));
    }

    @Subscribe
    public void onFileEvent(InternalFileChangeEvent event) {
        if (!isActive()) {
            return;
        }
        scheduleRefresh();

        for (Pair<Path, Path> pair : mappings) {
            Path src = pair.first;
            Path dst = pair.second;

            // Every matching pair is handled, so a file whose source is mapped to two targets is
            // copied to both.
            if (event.getPath().startsWith(src)) {
                if (event.getType() != EntityChangeType.DELETE) {
                    deployFile(src, dst, src.relativize(event.getPath()));
                } else {
                    removeFile(dst, src.relativize(event.getPath()));
                }
            }
        }
    }

    void deployFile(Path src, Path targetBase, Path relative) {
        Path resolvedSrc = src.resolve(relative);
        // Missing files and directories are ignored; a deleted file reaches removeFile instead.
        if (Files.exists(resolvedSrc) && !Files.isDirectory(resolvedSrc)) {
            for (Entity entity : project.getEntities()) {
                // Entity sources, persistence configs of modules and of RDBMS stores, and Java
                // files under the global module return early and are never copied.
                if (FileUtils2.toPortablePath(relative).equals(entity.getReference())) {
                    return;
                }
            }

            for (AppModule module : project.getModules()) {
                if (module.getPersistenceConfig() != null && module.getPersistenceConfig().getRealPath().equals(resolvedSrc)) {
                    return;
                }
            }

            for (DataStore dataStore : project.getDataStores()) {
                if (dataStore instanceof RdbmsStore) {
                    if (((RdbmsStore) dataStore).getPersistenceConfig().getRealPath().equals(resolvedSrc)) {
                        return;
                    }
                }
            }

            GlobalModule globalModule = project.findModule(GlobalModule.class);

            if (globalModule != null
                    && resolvedSrc.startsWith(globalModule.getSrcPath())
                    && resolvedSrc.toFile().getName().endsWith(".java")) {
                return;
            }

            Path dest = targetBase.resolve(relative);

            console.print("Hot deploy: " + basePath.relativize(resolvedSrc) + " -> " + basePath.relativize(targetBase));

            try {
                Files.createDirectories(dest.getParent());
                // An existing target is overwritten. The copy is then made writable for all users,
                // and if that fails only a warning is printed.
                Files.copy(resolvedSrc, dest, StandardCopyOption.REPLACE_EXISTING);

                if (!dest.toFile().setWritable(true, false)) {
                    console.print("Warning: " + basePath.relativize(dest) + " is read only");
                }
            } catch (IOException e) {
                // A failed copy is reported on the bus but does not stop the cache resets below.
                eventBus.post(new ErrorNotification(this, e, false, true, true));
            }

            // At most one reset happens per file. A messages file clears the messages cache;
            // otherwise the first matching service bean, view config, screen config or menu config
            // acts and returns.
            if (isMessagesFile(dest)) {
                clearMessagesCache();
            } else {
                List<ServiceDescriptor> servicesWithoutBeanClass = project.getServices().stream()
                        .filter(s -> s.getBeanClassName() == null)
                        .collect(Collectors.toList());
                // Bean classes are assigned to services that lack one before matching, because
                // services with a null bean class are skipped below.
                serviceChecker.assignBeanClasses(servicesWithoutBeanClass);

                for (ServiceDescriptor serviceDesc : project.getServices()) {
                    if (serviceDesc.getBeanClassName() != null &&
                            (resolvedSrc.endsWith(serviceDesc.getBeanClassName().toFilePath(".java")) ||
                            resolvedSrc.endsWith(serviceDesc.getBeanClassName().toFilePath(".groovy")))) {
                        // Service bean classes are reloaded in the core module, named
                        // "<prefix>-core".
                        reloadClass(relative, getModulePrefix() + "-core");
                        return;
                    }
                }

                for (AppModule module : project.getModules()) {
                    for (ModuleDocument2 view : module.getViewConfigs()) {
                        if (view.getRealPath().equals(resolvedSrc)) {
                            resetViewRepository(module);
                            return;
                        }
                    }

                    XmlConfig screenConfig = module.getScreenConfig();
                    if (screenConfig != null && screenConfig.getRealPath().equals(resolvedSrc)) {
                        resetWindowConfig();
                        return;
                    }

                    XmlResource2 menuConfig = module.getMenuConfig();
                    if (menuConfig != null && menuConfig.getRealPath().equals(resolvedSrc)) {
                        resetMenuConfig();
                        return;
                    }
                }

                PolymerClientModule polymerClientModule = project.findModule(PolymerClientModule.class);
                if (polymerClientModule != null) {
                    if (resolvedSrc.startsWith(polymerClientModule.getSrcPath())) {
                        // Any change under the polymer client source also re-copies the shell
                        // page.
                        deployShell(polymerClientModule.getSrcPath(), targetBase);
                    }
                }
            }
        }
    }

    private void reloadClass(Path relative, String gradleModuleName) {
        // The class name comes from the path relative to the source root, and the whole expression
        // becomes the trigger file name.
        String classFqn = TypeName.fromPath(relative).getFullName();
        String expression = String.format("cuba_ClassLoaderManager.reloadClass('%s')", classFqn);
        try {
            createTrigger(gradleModuleName, expression);
        } catch (Exception e) {
            log.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    void removeFile(Path targetBase, Path relative) {
        Path target = targetBase.resolve(relative);

        // When the target is already gone nothing happens, not even the messages reset.
        if (Files.exists(target)) {
            console.print("Hot deploy: removing " + relative + " from " + basePath.relativize(targetBase));

            try {
                fileRemover.deleteIfExists(target);
            } catch (IOException e) {
                eventBus.post(new ErrorNotification(this, e, false, true, true));
            }
            // The messages cache is reset even if the delete failed.
            if (isMessagesFile(target)) {
                clearMessagesCache();
            }
        }
    }

    private boolean isMessagesFile(Path file) {
        return messagesPattern.matcher(file.getFileName().toString()).matches();
    }

    private void clearMessagesCache() {
        String cubaVersion = project.getBaseProjectsGroup().getPlatformVersion();
        // the messages cache trigger is only available since platform 5.1.0
        if (tomcatPath != null && BaseProjectUtils.compareVersions(cubaVersion, "5.1.0") >= 0) {
            try {
                createTrigger(getModulePrefix(), "cuba_Messages.clearCache");
            } catch (Exception e) {
                log.warn("Unable to clear messages cache: " + e);
            }
        }
    }

    private void resetViewRepository(AppModule module) {
        if (tomcatPath == null) {
            return;
        }

        List<String> gradleModules = new ArrayList<>();
        // Global views trigger both the web and core modules, and core views only core. Gui and
        // web views trigger only the web module, and other module types trigger nothing.
        if (module instanceof GlobalModule) {
            gradleModules.add(getModulePrefix());
            gradleModules.add(getModulePrefix() + "-core");
        } else if (module instanceof CoreModule) {
            gradleModules.add(getModulePrefix() + "-core");
        } else if (module instanceof GuiModule || module instanceof WebModule) {
            gradleModules.add(getModulePrefix());
        }

        for (String gradleModuleName : gradleModules) {
            // Each trigger is tried separately, so a failure for one module does not skip the
            // other.
            try {
                createTrigger(gradleModuleName, "cuba_ViewRepository.reset");
            } catch (Exception e) {
                log.warn("Unable to clear ViewRepository: " + e);
            }
        }
    }

    private void createTrigger(String module, String triggerName) throws IOException {
        try {
            // For module "app-core" and trigger "cuba_ViewRepository.reset", the path is
            // <tomcat>/temp/app-core/triggers/cuba_ViewRepository.reset. The file is created
            // empty.
            Path triggerPath = Paths.get(tomcatPath.toString(), "temp", module, "triggers", triggerName);
            // An existing trigger is left as is. FileAlreadyExistsException is ignored for a file
            // created between this check and createFile.
            if (!Files.exists(triggerPath)) {
                Files.createDirectories(triggerPath.getParent());
                Files.createFile(triggerPath);
            }
        } catch (FileAlreadyExistsException ignored) {}
    }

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

    private void deployShell(Path srcPath, Path targetBase) {
        // For namespace "ns" the shell is "ns-shell.html" in the polymer source root.
        String shellFileName = project.getNamespace() + "-" + "shell" + ".html";
        Path shellFile = Paths.get(srcPath.toString(), shellFileName);
        try {
            // Path.resolve returns targetBase unchanged when it is absolute. A failed copy is only
            // printed to the console.
            Files.copy(shellFile, tomcatPath.resolve(Paths.get(targetBase.toString(), shellFileName)),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            console.print("Unable to deploy unbundled polymer shell");
        }
    }

    final String getModulePrefix() {
        return project.getModulePrefix();
    }
}
