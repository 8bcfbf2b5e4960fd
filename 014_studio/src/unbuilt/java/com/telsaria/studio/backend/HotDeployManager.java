/*
 * Keeps a local server's deployed files in step with project sources, driven by event-bus
 * notifications. Source→target directory pairs live in deployMappings and are rebuilt by a
 * DefaultMappingTask that is queued at most once between project-changed or studio-reload events.
 * Changes are acted on only while hot deploy is enabled and the project is ready. A changed file
 * under a mapped source is copied to the same relative place under the target; then, depending on
 * the kind of file, an empty marker file is created under the server's temp directory to request a
 * cache reset or class reload. Deleted sources are removed from the target.
 */
package com.telsaria.studio.backend;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.p.ProjectGroupUtils;
import com.telsaria.studio.backend.p.ProjectStore;
import com.telsaria.studio.backend.r.ClassNameResolver;
import com.telsaria.studio.backend.s.SettingSource;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.a.ErrorEvent;
import com.telsaria.studio.common.a.FileChangeEvent;
import com.telsaria.studio.common.a.ProjectChangedEvent;
import com.telsaria.studio.common.a.ReadyStateEvent;
import com.telsaria.studio.common.a.ResourceChangeEvent;
import com.telsaria.studio.common.a.ResourceChangeType;
import com.telsaria.studio.common.a.StudioReloadEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DataSource;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.FrontModule;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectResources;
import com.telsaria.studio.common.model.ScreenConfig;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.XmlSource;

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

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read on event threads and written by the setter, hence volatile.
     */
    private volatile boolean hotDeployEnabled;

    private volatile boolean projectReady;

    /**
     * Shared with DefaultMappingTask, which clears and refills it; onResourceChanged iterates it
     * directly, while getDeployMappings hands out a copy.
     */
    List<Pair<Path, Path>> deployMappings = new ArrayList<>();

    Project project;

    private final ClassNameResolver classNameResolver;

    private StudioEventBus eventBus;

    private ErrorNotifier messageLog;

    private FileStorage fileDeleter;

    private ProjectStore projectStore;

    private TaskExecutor taskExecutor;

    Path projectPath;

    /**
     * Null while the project reports "<unknown>" as its server path; the cache-reset helpers test
     * it before writing triggers.
     */
    volatile Path tomcatPath;

    /**
     * Set when a mapping rebuild is queued and cleared only by project-changed and studio-reload
     * events, so the mappings are rebuilt at most once between such events, however many file
     * events arrive.
     */
    private volatile boolean reloadPending;

    /**
     * matches() needs the whole file name to fit, so messages.properties and
     * messages_de.properties match but app-messages.properties does not; the unescaped dot accepts
     * any character.
     */
    private final Pattern messagesPropertiesPattern = Pattern.compile("messages.*\\.properties");

    public HotDeployManager(Project project, ClassNameResolver classNameResolver,
                            StudioEventBus eventBus, ErrorNotifier messageLog, FileStorage fileDeleter,
                            ProjectStore projectStore, TaskExecutor taskExecutor) {
        this.project = project;
        this.classNameResolver = classNameResolver;
        this.eventBus = eventBus;
        this.messageLog = messageLog;
        this.fileDeleter = fileDeleter;
        this.projectStore = projectStore;
        this.taskExecutor = taskExecutor;

        eventBus.register(this);
        projectPath = Paths.get(project.getPath());
        if (!"<unknown>".equals(project.getTomcatPath())) {
            tomcatPath = Paths.get(project.getTomcatPath());
        }
        String hotDeployStr = project.getSetting("hotDeploy");
        // A missing hotDeploy setting means enabled; otherwise only "true" in any letter case
        // enables it.
        hotDeployEnabled = hotDeployStr == null || Boolean.valueOf(hotDeployStr);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onTomcatPathChanged(ProjectChangedEvent event) {
        String tomcatPathStr = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPathStr)) {
            tomcatPath = null;
        } else {
            tomcatPath = Paths.get(tomcatPathStr);
        }
        // Clearing the flag lets the next file event or mapping request queue a fresh rebuild
        // against the new server path.
        reloadPending = false;
    }

    @Subscribe
    public void onStudioReload(StudioReloadEvent event) {
        reloadPending = false;
    }

    private void refreshDeployMappings() {
        // Once a rebuild is queued, later calls return at once and keep using the current list
        // until an event clears the flag.
        if (reloadPending) {
            return;
        }
        reloadPending = true;
        taskExecutor.execute(new DefaultMappingTask(this));
    }

    public boolean isHotDeployEnabled() {
        return hotDeployEnabled;
    }

    public void setHotDeployEnabled(boolean hotDeployEnabled) {
        this.hotDeployEnabled = hotDeployEnabled;
        // Enabled is stored as null and disabled as "false", which the constructor reads back as
        // the same state.
        project.setSetting("hotDeploy", hotDeployEnabled ? null : "false",
                SettingSource.USER);
        projectStore.save(project);
    }

    public List<Pair<Path, Path>> getDeployMappings() {
        refreshDeployMappings();
        // Returns a copy of the list as it stands at this point; the rebuild queued just above is
        // not awaited here.
        return new ArrayList<>(deployMappings);
    }

    public void setDeployMappings(List<Pair<Path, Path>> newMappings) {
        taskExecutor.execute(new SaveMappingTask(this, newMappings));
        projectStore.save(project);
    }

    private boolean isActive() {
        return hotDeployEnabled && projectReady;
    }

    @Subscribe
    public void onReadyStateChanged(ReadyStateEvent event) {
        projectReady = event.isReady();
    }

    @Subscribe
    public void onFileEvent(FileChangeEvent event) {
        if (!isActive()) {
            return;
        }

        refreshDeployMappings();

        // The deploy work itself runs in a FileEventTask on the task executor rather than on the
        // event thread.
        taskExecutor.execute(new FileEventTask(this, event));
    }


    @Subscribe
    public void onResourceChanged(ResourceChangeEvent event) {
        if (!isActive()) {
            return;
        }

        refreshDeployMappings();

        // Unlike file events, this runs on the posting thread. Every mapping whose source contains
        // the path acts, so with the default mappings a project-resources file is copied to both
        // conf/<prefix>-core and conf/<prefix>.
        for (Pair<Path, Path> deployMapping : deployMappings) {
            Path sourcePath = deployMapping.first;
            Path targetPath = deployMapping.second;
            if (event.getPath().startsWith(sourcePath)) {
                if (event.getChangeType() != ResourceChangeType.DELETE) {
                    deployChangedFile(sourcePath, targetPath, sourcePath.relativize(event.getPath()));
                } else {
                    removeDeployedFile(targetPath, sourcePath.relativize(event.getPath()));
                }
            }
        }
    }

    /**
     * Copies one file from resourceRoot to the same relative path under targetRoot, then signals
     * the server according to the file's kind. Each branch returns after its trigger, so at most
     * one trigger is written.
     */
    final void deployChangedFile(Path resourceRoot, Path targetRoot, Path filePath) {
        Path src = resourceRoot.resolve(filePath);
        if (!Files.exists(src) || Files.isDirectory(src)) {
            return;
        }

        // Entity files, module persistence configs and data-store persistence configs are left out
        // of deployment, so no trigger is written for them either.
        for (EntityDescriptor entity : project.getEntities()) {
            if (FileUtils.toReference(filePath).equals(entity.getReference()))
                return;
        }

        for (Module module : project.getModules()) {
            if (module.getPersistenceConfig() != null && module.getPersistenceConfig().getRealPath().equals(src))
                return;
        }

        for (DataSource dataSource : project.getDataStores()) {
            if (dataSource instanceof DataStore) {
                if (((DataStore) dataSource).getPersistenceConfig().getRealPath().equals(src))
                    return;
            }
        }

        Module projectResources = project.findModule(ProjectResources.class);
        if (projectResources != null && src.startsWith(projectResources.getSrcPath()) &&
                src.toFile().getName().endsWith(".java")) {
            return; // Java sources of this module are not copied
        }

        Path dst = targetRoot.resolve(filePath);

        messageLog.log("Hot deploy: " + projectPath.relativize(src) + " -> " + projectPath.relativize(targetRoot));
        try {
            Files.createDirectories(dst.getParent());
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            // setWritable(true, false) asks for write permission for every user, not just the
            // owner; a refusal is logged as a warning and deployment carries on.
            if (!dst.toFile().setWritable(true, false)) {
                messageLog.log("Warning: " + projectPath.relativize(dst) + " is read only");
            }
        } catch (IOException e) {
            // A failed copy is posted as an error event, but the trigger checks below still run.
            eventBus.post(new ErrorEvent(this, e, false, true, true));
        }

        // Message bundles only need the messages cache cleared, so no class or config trigger
        // follows.
        if (isMessagesFile(dst)) {
            clearMessagesCache();
            return;
        }

        for (Service service : project.getServices()) {
            // A service without a bean class gets one resolution attempt; if that still yields
            // null, the service is skipped.
            if (service.getBeanClassName() == null) {
                classNameResolver.resolve(service);
                if (service.getBeanClassName() == null) {
                    continue;
                }
            }
            // Path.endsWith compares whole name elements, not characters, so trailing directories
            // must match exactly. The reload trigger always goes to the <prefix>-core module.
            if (src.endsWith(service.getBeanClassName().toFileName(".java"))
                    || src.endsWith(service.getBeanClassName().toFileName(".groovy"))) {
                triggerClassReload(filePath, getModulePrefix() + "-core");
                return;
            }
        }

        // Per module, view configs are checked before the screen and menu configs; the first
        // real-path match picks which cache is reset.
        for (Module module : project.getModules()) {
            for (XmlSource viewConfig : module.getViewConfigs()) {
                if (viewConfig.getRealPath().equals(src)) {
                    clearViewRepositoryCache(module);
                    return;
                }
            }

            ScreenConfig screenConfig = module.getScreenConfig();
            if (screenConfig != null && screenConfig.getRealPath().equals(src)) {
                clearWindowConfigCache();
                return;
            }

            MenuConfig menuConfig = module.getMenuConfig();
            if (menuConfig != null && menuConfig.getRealPath().equals(src)) {
                clearMenuConfigCache();
                return;
            }
        }

        // Any other file under the front module's source also recopies the namespace shell page
        // into the target root.
        Module frontPage = project.findModule(FrontModule.class);
        if (frontPage != null && src.startsWith(frontPage.getSrcPath())) {
            deployPolymerShell(frontPage.getSrcPath(), targetRoot);
        }
    }

    private void triggerClassReload(Path classFile, String moduleName) {
        // Derives the class name from the relative path and puts a reloadClass call with it into
        // the trigger file name; any failure is only logged.
        String className = ClassNameUtils.fromPath(classFile).getFullName();

        String trigger = String.format("cuba_ClassLoaderManager.reloadClass('%s')", className);
        try {
            createTrigger(moduleName, trigger);
        } catch (Exception e) {
            logger.warn("Unable to clear JavaClass cache: " + e);
        }
    }

    void removeDeployedFile(Path targetRoot, Path filePath) {
        // Despite its name, src is the deployed copy under targetRoot; nothing in the source tree
        // is touched.
        Path src = targetRoot.resolve(filePath);

        if (!Files.exists(src)) {
            return;
        }

        messageLog.log("Hot deploy: removing " + filePath + " from " + projectPath.relativize(targetRoot));
        try {
            // the delete call below does not declare the IOException it may throw
            if (false) {
                throw (IOException) null;
            }
            fileDeleter.delete(src);
        } catch (IOException e) {
            eventBus.post(new ErrorEvent(this, e, false, true, true));
        }

        if (isMessagesFile(src)) {
            clearMessagesCache();
            return;
        }
    }

    private boolean isMessagesFile(Path file) {
        return messagesPropertiesPattern.matcher(file.getFileName().toString()).matches();
    }

    private void clearMessagesCache() {
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        // Skipped without a server path or when the base platform version compares below 5.1.0.
        if (tomcatPath != null && ProjectGroupUtils.compareVersions(platformVersion, "5.1.0") >= 0)  {
            try {
                createTrigger(getModulePrefix(), "cuba_Messages.clearCache");
            } catch (Exception e) {
                logger.warn("Unable to clear messages cache: " + e);
            }
        }
    }

    private void clearViewRepositoryCache(Module module) {
        if (tomcatPath != null && ProjectGroupUtils.supportsReloadTriggers(project.getBaseProjectsGroup())) {
            List<String> modules = new ArrayList<>();
            // Project resources reset both the base and core trigger directories, the web module
            // only core, and core modules and groups only the base; any other module type writes
            // nothing.
            if (module instanceof ProjectResources) {
                modules.add(getModulePrefix());
                modules.add(getModulePrefix() + "-core");
            } else if (module instanceof WebModule) {
                modules.add(getModulePrefix() + "-core");
            } else if (module instanceof ModuleGroup || module instanceof CoreModule) {
                modules.add(getModulePrefix());
            }

            // Each target is tried on its own, so one failure does not stop the other reset.
            for (String s : modules) {
                try {
                    createTrigger(s, "cuba_ViewRepository.reset");
                } catch (Exception e) {
                    logger.warn("Unable to clear ViewRepository: " + e);
                }
            }
        }
    }

    private void createTrigger(String module, String triggerName) throws IOException {
        try {
            // The trigger is an empty file at <server>/temp/<module>/triggers/<name>. An existing
            // one is left in place, and one that appears between the check and createFile is
            // absorbed by the catch.
            Path trigger = Paths.get(tomcatPath.toString(), "temp", module, "triggers", triggerName);
            if (!Files.exists(trigger)) {
                Files.createDirectories(trigger.getParent());
                Files.createFile(trigger);
            }
        } catch (FileAlreadyExistsException ignored) {
        }
    }

    private void clearWindowConfigCache() {
        if (tomcatPath != null && ProjectGroupUtils.supportsReloadTriggers(project.getBaseProjectsGroup())) {
            try {
                createTrigger(getModulePrefix(), "cuba_WindowConfig.reset");
            } catch (Exception e) {
                logger.warn("Unable to clear WindowConfig cache: " + e);
            }
        }
    }

    private void clearMenuConfigCache() {
        if (tomcatPath != null && ProjectGroupUtils.supportsReloadTriggers(project.getBaseProjectsGroup())) {
            try {
                createTrigger(getModulePrefix(), "cuba_MenuConfig.reset");
            } catch (Exception e) {
                logger.warn("Unable to clear MenuConfig cache: " + e);
            }
        }
    }

    private void deployPolymerShell(Path frontSrcPath, Path targetRoot) {
        // With namespace abc the shell file is abc-shell.html, copied from the front source root
        // straight into targetRoot.
        String shellName = project.getNamespace() + "-" + "shell" + ".html";
        Path src = Paths.get(frontSrcPath.toString(), shellName);
        // Path.resolve with an absolute targetRoot returns it unchanged, so the server path only
        // matters for a relative one.
        Path dst = tomcatPath.resolve(Paths.get(targetRoot.toString(), shellName));
        try {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            messageLog.log("Unable to deploy unbundled polymer shell");
        }
    }

    final String getModulePrefix() {
        return project.getModulePrefix();
    }
}
