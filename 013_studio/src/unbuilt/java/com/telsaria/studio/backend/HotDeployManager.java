/*
 * Mirrors edited project files into a Tomcat deployment and asks the running application to drop
 * affected caches. Change events from the event bus are matched against source-to-target directory
 * pairs, and a file under a source is copied to, or removed from, the same relative path under the
 * target. After a copy, the kind of file decides which trigger file is created under Tomcat's temp
 * directory. Work happens only while hot deploy is enabled and a running-state event has reported
 * the studio as running. Mapping refreshes are scheduled at most once between project-update or
 * class-change events.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.service.ServiceGenerator;
import com.telsaria.studio.backend.settings.SettingsScope;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.InternalFileChangeEvent;
import com.telsaria.studio.common.events.InternalFileChangeType;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.SourceHolder;
import com.telsaria.studio.common.events.StatusMarker;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleFile;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.ViewFile;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlFile;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotDeployManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    private volatile boolean hotDeploy;

    /**
     * False until the first RunningStateChangeEvent, so nothing is deployed before one reports
     * running.
     */
    private volatile boolean studioActive;

    /**
     * First is the source directory matched against changed paths, second the target the file is
     * written under.
     */
    List<Pair<Path, Path>> directoryMappings = new ArrayList<>();  // source: target

    Project project;

    private final ServiceGenerator resolver;

    private EventHub eventBus;

    private OutputSink console;

    private ProjectFileManager fileOperations;

    private ProjectStore projectSaver;

    private AsyncRunner taskExecutor;

    Path projectPath;

    /**
     * Null while the project reports its Tomcat path as "<unknown>"; onProjectUpdated keeps it
     * current.
     */
    volatile Path tomcatPath;

    private volatile boolean reloadPending;

    /**
     * matches() needs the whole file name: "messages.properties" and "messages_de.properties"
     * match, "app-messages.properties" does not.
     */
    private final Pattern messagesPattern = Pattern.compile("messages.*\\.properties");

    public HotDeployManager(Project project, ServiceGenerator resolver, EventHub eventBus,
                            OutputSink console, ProjectFileManager fileOperations, ProjectStore projectSaver,
                            AsyncRunner taskExecutor) {
        this.project = project;
        this.resolver = resolver;
        this.eventBus = eventBus;
        this.console = console;
        this.fileOperations = fileOperations;
        this.projectSaver = projectSaver;
        this.taskExecutor = taskExecutor;

        eventBus.register(this);

        projectPath = Paths.get(project.getPath());
        if (!"<unknown>".equals(project.getTomcatPath())) {
            tomcatPath = Paths.get(project.getTomcatPath());
        }

        String value = project.getSettingValue("hotDeploy");
        // A missing setting means enabled; any present value other than "true" in some letter
        // case, such as "false" or "yes", disables it.
        hotDeploy = value == null || Boolean.valueOf(value);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onProjectUpdated(SourceHolder sourceHolder) {
        String tomcatPathValue = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPathValue)) {
            tomcatPath = null;
        } else {
            tomcatPath = Paths.get(tomcatPathValue);
        }
        // Clearing the flag lets the next file event schedule a refresh against the new settings.
        reloadPending = false;
    }

    @Subscribe
    public void onClassesChanged(StatusMarker statusMarker) {
        reloadPending = false;
    }

    private void refreshMappings() {
        if (reloadPending)
            return;

        // The flag is set before scheduling, so later calls return at once; only project-update
        // and class-change events clear it, not the end of the refresh.
        reloadPending = true;
        taskExecutor.runAsync(new MappingsRefresher(this));
    }

    public boolean isHotDeploy() {
        return hotDeploy;
    }

    public void setHotDeploy(boolean hotDeploy) {
        this.hotDeploy = hotDeploy;
        // Enabled is stored as null so the constructor's default of true applies on reload;
        // disabled is stored as "false".
        project.setSetting("hotDeploy", hotDeploy ? null : "false", SettingsScope.USER);
        projectSaver.saveProject(project);
    }

    public List<Pair<Path, Path>> getDirectoryMappings() {
        refreshMappings();
        // The copy is taken right after scheduling, so it holds what the list contains at that
        // moment, and callers cannot change the live list.
        return new ArrayList<>(directoryMappings);
    }

    public void setDirectoryMappings(List<Pair<Path, Path>> mappings) {
        taskExecutor.runAsync(new MappingsSaver(this, mappings));
        projectSaver.saveProject(project);
    }

    private boolean isActive() {
        return hotDeploy && studioActive;
    }

    @Subscribe
    public void onStudioStateChanged(RunningStateChangeEvent event) {
        studioActive = event.getRunning();
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        if (!isActive()) {
            return;
        }

        refreshMappings();

        taskExecutor.runAsync(new FileChangeTask(this, event));
    }

    @Subscribe
    public void onResourceChanged(InternalFileChangeEvent event) {
        if (!isActive()) {
            return;
        }

        refreshMappings();

        // A path under several sources is deployed to each matching target; Path.startsWith
        // compares whole name elements, so src2/x is not under src.
        for (Pair<Path, Path> y : directoryMappings) {
            Path source = y.first;
            Path target = y.second;
            if (event.getPath().startsWith(source)) {
                if (event.getType() != InternalFileChangeType.DELETE) {
                    deployFile(source, target, source.relativize(event.getPath()));
                } else {
                    undeployFile(target, source.relativize(event.getPath()));
                }
            }
        }
    }

    /**
     * Copies one file to the same relative path under targetRoot, then clears at most one kind of
     * cache. Missing files, directories, entity classes, persistence configs of modules and
     * relational stores, and .java files under the global module are skipped before any copy.
     */
    final void deployFile(Path sourceRoot, Path targetRoot, Path relativePath) {
        Path sourceFile = sourceRoot.resolve(relativePath);
        if (!Files.exists(sourceFile) || Files.isDirectory(sourceFile)) {
            return;
        }

        for (ClassMetadata entity : project.getEntities()) {
            if (FileUtils2.toReference(relativePath).equals(entity.getReference())) {
                return;
            }
        }

        for (Module module : project.getModules()) {
            if (module.getPersistenceConfig() != null
                    && module.getPersistenceConfig().getRealPath().equals(sourceFile)) {
                return;
            }
        }

        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof RdbmsStore
                    && ((RdbmsStore) dataStore).getPersistenceConfig().getRealPath().equals(sourceFile)) {
                return;
            }
        }

        Module globalModule = project.findModule(GlobalModule.class);
        if (globalModule != null
                && sourceFile.startsWith(globalModule.getSrcPath())
                && sourceFile.toFile().getName().endsWith(".java")) {
            return;
        }

        Path targetFile = targetRoot.resolve(relativePath);

        console.writeInfo("Hot deploy: " + projectPath.relativize(sourceFile) + " -> "
                + projectPath.relativize(targetRoot));

        try {
            // Parent directories are created so files in new subfolders deploy too;
            // REPLACE_EXISTING overwrites the earlier copy.
            Files.createDirectories(targetFile.getParent());
            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

            // Grants write permission to all users, not only the owner; if that fails, only a
            // warning is printed.
            if (!targetFile.toFile().setWritable(true, false))
                console.writeInfo("Warning: " + projectPath.relativize(targetFile) + " is read only");
        } catch (IOException e) {
            // A copy failure is reported on the bus but does not stop the cache step below.
            eventBus.post(new ErrorEvent(this, e, false, true, true));
        }

        // The checks below are exclusive: the first match clears its cache and returns.
        if (isMessagesFile(targetFile)) {
            clearMessagesCache();
            return;
        }

        for (ServiceDescriptor service : project.getServices()) {
            // A missing bean class name is resolved on demand; services whose name still cannot be
            // found are skipped.
            if (service.getBeanClassName() == null) {
                resolver.resolveBeanClass(service);
                if (service.getBeanClassName() == null)
                    continue;
            }
            // Path.endsWith matches trailing name elements; a matching service class is reloaded
            // in the -core application.
            if (sourceFile.endsWith(service.getBeanClassName().toFilePath(".java"))) {
                reloadClass(relativePath, getModulePrefix() + "-core");
                return;
            }
        }

        for (Module module : project.getModules()) {
            for (ViewFile view : module.getViewConfigs()) {
                if (view.getRealPath().equals(sourceFile)) {
                    clearViewCaches(module);
                    return;
                }
            }
            XmlFile windowConfig = module.getScreenConfig();
            if (windowConfig != null && windowConfig.getRealPath().equals(sourceFile)) {
                clearWindowConfigCache();
                return;
            }
            ModuleFile menuXml = module.getMenuConfig();
            if (menuXml != null && menuXml.getRealPath().equals(sourceFile)) {
                clearMenuConfigCache();
                return;
            }
        }
    }

    /**
     * Requests a reload by creating a trigger whose file name embeds the qualified class name
     * built from the relative path; any exception is logged as a warning rather than thrown.
     */
    private void reloadClass(Path path, String modulePrefix) {
        QualifiedName classNameQualified = QualifiedName.fromPath(path);
        String trigger = String.format("cuba_ClassLoaderManager.reloadClass('%s')", classNameQualified.getQualifiedName());
        try {
            touchTrigger(modulePrefix, trigger);
        } catch (Exception e) {
            log.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    /**
     * Removes the deployed file or directory tree at root/relativePath if it exists; a delete
     * failure is reported on the bus and the messages check still runs.
     */
    final void undeployFile(Path root, Path relativePath) {
        Path file = root.resolve(relativePath);
        if (Files.exists(file)) {
            console.writeInfo("Hot deploy: removing " + relativePath + " from " + projectPath.relativize(root));
            try {
                fileOperations.deleteTree(file);
            } catch (IOException e) {
                eventBus.post(new ErrorEvent(this, e, false, true, true));
            }
            // Only the file name is tested, so a removed messages file clears the cache even if
            // the delete failed.
            if (isMessagesFile(file)) {
                clearMessagesCache();
            }
        }
    }

    private boolean isMessagesFile(Path path) {
        return messagesPattern.matcher(path.getFileName().toString()).matches();
    }

    private void clearMessagesCache() {
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();

        // Example: platform 5.0.x compares below "5.1.0" and no trigger is made; 5.1.0 and later
        // create it.
        if (tomcatPath != null && VersionUtils.compareVersions(platformVersion, "5.1.0") >= 0) {
            try {
                touchTrigger(getModulePrefix(), "cuba_Messages.clearCache");
            } catch (Exception e) {
                log.warn("Unable to clear messages cache: " + e);
            }
        }
    }

    /**
     * Module kind picks the applications to reset: global resets both the plain and -core prefix,
     * core only -core, GUI and web only the plain prefix; any other module gets no trigger.
     */
    private void clearViewCaches(Module module) {
        if (tomcatPath != null && VersionUtils.isPlatformAboveFive3(project.getBaseProjectsGroup())) {
            List<String> prefixes = new ArrayList<>();

            if (module instanceof GlobalModule) {
                prefixes.add(getModulePrefix());
                prefixes.add(getModulePrefix() + "-core");
            } else if (module instanceof CoreModule) {
                prefixes.add(getModulePrefix() + "-core");
            } else if (module instanceof GuiModule || module instanceof WebModule) {
                prefixes.add(getModulePrefix());
            }

            // Each prefix is tried on its own, so one failure does not stop the other.
            for (String prefix : prefixes) {
                try {
                    touchTrigger(prefix, "cuba_ViewRepository.reset");
                } catch (Exception e) {
                    log.warn("Unable to clear ViewRepository: " + e);
                }
            }
        }
    }

    /**
     * Creates an empty file at <tomcat>/temp/<prefix>/triggers/<trigger>, e.g. prefix "app-core"
     * gives temp/app-core/triggers/<trigger>; an existing file is left as is.
     */
    private void touchTrigger(String modulePrefix, String trigger) throws IOException {
        try {
            Path triggerFile = Paths.get(tomcatPath.toString(), "temp", modulePrefix, "triggers", trigger);
            if (!Files.exists(triggerFile)) {
                Files.createDirectories(triggerFile.getParent());
                Files.createFile(triggerFile);
            }
        } catch (FileAlreadyExistsException ignore) {
            // just swallow
        }
    }

    private void clearWindowConfigCache() {
        if (tomcatPath != null && VersionUtils.isPlatformAboveFive3(project.getBaseProjectsGroup())) {
            try {
                touchTrigger(getModulePrefix(), "cuba_WindowConfig.reset");
            } catch (Exception e) {
                log.warn("Unable to clear WindowConfig cache: " + e);
            }
        }
    }

    private void clearMenuConfigCache() {
        if (tomcatPath != null && VersionUtils.isPlatformAboveFive3(project.getBaseProjectsGroup())) {
            try {
                touchTrigger(getModulePrefix(), "cuba_MenuConfig.reset");
            } catch (Exception e) {
                log.warn("Unable to clear MenuConfig cache: " + e);
            }
        }
    }

    /**
     * Read from the project on each call, so every trigger path uses the current prefix.
     */
    final String getModulePrefix() {
        return project.getModulePrefix();
    }
}
