/*
 * Copies a project model, either freshly built or restored from saved state, into the plugin's
 * StudioProject, then finishes setup once the IDE is out of dumb mode. importProject copies build,
 * server and packaging settings synchronously. proceedImport defers app component resolution,
 * repository and module parsing, database driver loading and HSQL startup to a smart-mode
 * callback, and it publishes success or failure on the project's message bus. importFromState
 * chains a reset, both import steps and the restoring of database artifacts. One cancellable
 * background task starts each HSQL store, and this happens only for core projects.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.DbPropertiesLoadedListener;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.OracleSystemCredentials;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.model.WidgetSetStyle;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.HsqlInMemoryType;
import com.telsaria.studio.backend.model.dbtype.HsqlType;
import com.telsaria.studio.backend.pm.AppComponentResolver;
import com.telsaria.studio.backend.pm.AppComponentResolver.AppComponentDependency;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.intellij.CubaDumbService;
import com.telsaria.studio.intellij.project.BrokenModulesDetector;
import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectTypeService;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;
import org.jetbrains.annotations.NotNull;

public class CubaProjectResolver {

    private static Logger log = Logger.getInstance(CubaProjectResolver.class);

    /**
     * Looks up the resolver registered as a component of the given IDE project.
     */
    public static CubaProjectResolver getInstance(Project project) {
        return project.getComponent(CubaProjectResolver.class);
    }

    /**
     * The StudioProject is reset before anything is copied, so no values from an earlier import
     * survive. saveState is false because the model already comes from the stored state.
     * setDbArtifacts runs right away, before the deferred part of proceedImport has executed.
     */
    public void importFromState(Project intellijProject, CubaProjectState projectState) {
        StudioProject project = StudioProject.getInstance(intellijProject);
        project.reset();

        importProject(project, projectState.cubaModelState);
        proceedImport(intellijProject, project, projectState.cubaModelState, false);
        setDbArtifacts(intellijProject, projectState.dbArtifacts);
    }

    /**
     * Synchronous field copy with no file parsing; the work that depends on indexes happens later
     * in proceedImport.
     */
    public void importProject(StudioProject project, CubaModel model) {
        log.debug("CUBA project import: importProject start");

        project.setMavenLocal(model.isMavenLocal());
        project.setArtifactGroup(model.getArtifactGroup());
        project.setArtifactVersion(model.getArtifactVersion());
        project.setArtifactSnapshot(model.isArtifactSnapshot());
        // The Tomcat directory is stored with forward slashes via StudioFiles.toUnix.
        project.setTomcatPath(StudioFiles.toUnix(model.getTomcatDir()));
        project.setTomcatPort(model.getTomcatPort());
        project.setTomcatShutdownPort(model.getTomcatShutdownPort());
        project.setTomcatAjpPort(model.getTomcatAjpPort());
        project.setTomcatDebugPort(model.getTomcatDebugPort());

        project.setCopyright(Strings.nullToEmpty(model.getCopyright()));

        project.setGroovySupport(model.isGroovySupport());
        project.setGradleVersion(model.getGradleVersion());
        project.setFrontClient(model.isFrontClient());

        // Keeps each key of the model's Oracle credentials map and turns each value into an
        // OracleSystemCredentials built from its system user and password.
        project.setOracleSystemCredentials(
                EntryStream.of(model.getOracleCredentials())
                        .mapValues(oracleCredentialsModel ->
                                new OracleSystemCredentials(
                                        oracleCredentialsModel.getSystemUser(),
                                        oracleCredentialsModel.getSystemPassword()))
                        .toMap());

        project.setGradlePluginJarPath(model.getGradlePluginJarPath());
        // A new WarBuild is built on every import, and the field is set to null when the model has
        // no war build, so settings from a previous import cannot remain.
        if (model.isWarBuild()) {
            WarBuild warBuild = new WarBuild();
            warBuild.setAppHome(model.getWarAppHome());
            warBuild.setWebXml(model.getWarWebXml());
            warBuild.setAppProperties(model.getWarAppProperties());
            warBuild.setIncludeJdbcDriver(model.getWarIncludeJdbcDriver());
            warBuild.setIncludeContextXml(model.getWarIncludeContextXml());
            warBuild.setCoreContextXml(model.getWarCoreContextXml());
            warBuild.setHsqlInProcess(model.getWarHsqlInProcess());
            warBuild.setSingleWar(model.getSingleWar());
            warBuild.setLogbackConfigFile(model.getWarLogbackConfigFile());
            project.setWarBuild(warBuild);
        } else {
            project.setWarBuild(null);
        }

        if (model.isUberJar()) {
            UberJar uberJar = new UberJar();
            uberJar.setCustomJettyEnvironmentXml(model.getUberCustomJettyEnvironmentXml());
            uberJar.setAppProperties(model.getUberAppProperties());
            uberJar.setCorePort(model.getUberCorePort());
            uberJar.setWebPort(model.getUberWebPort());
            uberJar.setPortalPort(model.getUberPortalPort());
            uberJar.setLogbackConfigFile(model.getUberLogbackConfigFile());
            uberJar.setSingleUberJar(model.isSingleUberJar());
            project.setUberJar(uberJar);
        } else {
            project.setUberJar(null);
        }

        // A null style leaves the project's current style unchanged, while an unknown style name
        // falls back to OBF instead of failing the import.
        if (model.getWidgetSetStyle() != null) {
            WidgetSetStyle style;
            try {
                style = WidgetSetStyle.valueOf(model.getWidgetSetStyle());
            } catch (IllegalArgumentException e) {
                style = WidgetSetStyle.OBF;
            }
            project.setWidgetSetStyle(style);
        }

        project.setKotlinSupport(model.isKotlinSupport());

        // A null model path keeps the path the project already has.
        if (model.getProjectPath() != null) {
            project.setPath(model.getProjectPath());
        }
    }

    /**
     * Runs synchronously only up to creating the run configuration and building the dependency
     * list; everything else runs later in the smart-mode callback.
     */
    public void proceedImport(Project intellijProject, StudioProject project, CubaModel model, boolean saveState) {
        log.debug("CUBA project import: proceedImport start");

        // Create default run configuration
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(intellijProject);

        AppComponentResolver resolver = AppComponentResolver.getInstance(intellijProject);

        // The list is built from the model now, before deferring, so the callback resolves exactly
        // the components present at call time.
        List<AppComponentDependency> dependencies = model.getAppComponents().stream()
                .map(cuc -> new AppComponentDependency(cuc.getGroup(), cuc.getName(), cuc.getVersion()))
                .collect(Collectors.toList());

        // Waits until the IDE leaves dumb mode, because the steps below parse project files and
        // module structure.
        // 1.4.32's DumbService has no smartInvokeLater: CubaDumbService's stands in for it.
        CubaDumbService.smartInvokeLater(intellijProject, () -> {
            log.debug("CUBA project import: smartInvokeLater start");

            // The callback may run after the project is closed, and touching a disposed project's
            // services would fail.
            if (intellijProject.isDisposed())
                return;

            // On a resolution failure the sync flag is cleared and a failure event is published,
            // and nothing below runs, so no parsing happens and no state is saved.
            if (!resolver.resolveAppComponents(project, dependencies)) {
                project.setSyncInProgress(false);
                intellijProject.getMessageBus()
                        .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC)
                        .projectImportFailed();
                return;
            }

            // The built parser takes the model's repositories as they are.
            ProjectParser.getInstance(intellijProject).fillRepositories(project, model.getRepositories());


            nonGradleImport(intellijProject, project);

            ProjectWriter.getInstance(intellijProject).checkWidgetSetInheritance();
            AppComponentDescriptorLoader.getInstance(intellijProject).checkAppComponentDescriptor();

            log.info("CUBA project imported successfully: " + intellijProject.getBasePath());
            // The sync flag is cleared before the watcher is told and before the imported event
            // goes out.
            project.setSyncInProgress(false);
            CubaProjectWatcher.getInstance().cubaProjectImported(project);
            intellijProject.getMessageBus()
                    .syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC)
                    .projectImported();

            // The frame may be null, for example when the project has no window open, so the view
            // refresh is skipped then.
            IdeFrameImpl frame = WindowManagerEx.getInstanceEx().getFrame(intellijProject);
            if (frame != null) {
                frame.updateView();
            }

            // State is saved only after every earlier step has succeeded, so a failed import is
            // never saved.
            if (saveState) {
                CubaProjectState.getInstance(intellijProject).setCubaState(model);
            }
        });
    }

    /**
     * Entries whose file no longer exists on disk are skipped. Entries that do exist are put under
     * their key, which replaces any artifact already stored there.
     */
    private void setDbArtifacts(Project project, Map<String, String> dbArtifacts) {
        StudioProject studioProject = StudioProject.getInstance(project);
        for (Map.Entry<String, String> entry : dbArtifacts.entrySet()) {
            Path path = Paths.get(entry.getValue());
            if (Files.exists(path)) {
                studioProject.getDbArtifacts().put(entry.getKey(), path.toFile());
            }
        }

    }

    /**
     * Marks the project as the CUBA type, runs all parsing and database setup under one read
     * action, and checks module source folders after the read action ends.
     */
    private void nonGradleImport(Project intellijProject, StudioProject project) {
        ProjectParser parser = ProjectParser.getInstance(intellijProject);

        BrokenModulesDetector brokenModulesDetector = BrokenModulesDetector.getInstance(intellijProject);

        ProjectTypeService.setProjectType(intellijProject, StudioProject.CUBA_PROJECT_TYPE);

        // 1.4.32's ReadAction has no run(): the application's read action in its place.
        ApplicationManager.getApplication().runReadAction(() -> {
            // The module structure is checked before the module prefix and the database properties
            // are parsed.
            brokenModulesDetector.checkModuleStructure();

            parser.parseModulePrefix(project);
            // The database properties must be parsed before the loaded event goes out and before
            // HSQL startup, which reads each store's database type.
            parser.parseDbProperties(project);
            intellijProject.getMessageBus()
                    .syncPublisher(DbPropertiesLoadedListener.DB_PROPERTIES_LOADED_TOPIC)
                    .dbPropertiesLoaded();

            DbManager dbManager = DbManager.getInstance(intellijProject);
            // Drivers are loaded before any HSQL server is started.
            dbManager.loadDrivers(CustomDbLoader.getInstance(intellijProject));

            startHsqlServerIfNeeded(project, dbManager);

            // The app properties parsed from the build script replace those copied from the model.
            // This happens only when importProject created the war or uber-jar object, meaning the
            // model flagged that packaging.
            WarBuild warBuild = project.getWarBuild();
            if (warBuild != null) {
                warBuild.setAppProperties(parser.getAppPropertiesMapAsText("buildWar"));
            }
            UberJar uberJar = project.getUberJar();
            if (uberJar != null) {
                uberJar.setAppProperties(parser.getAppPropertiesMapAsText("buildUberJar"));
            }
        });

        brokenModulesDetector.checkModulesSourceFolders();
    }

    /**
     * Does nothing unless the project is a core project. Each store of either HSQL type gets its
     * own task, so two HSQL stores mean two tasks, and stores of other types are skipped.
     */
    private void startHsqlServerIfNeeded(StudioProject project, DbManager dbManager) {
        if (!project.isCore())
            return;

        for (RdbmsStore store : RdbmsStore.getAllRdbms(project)) {
            DbType dbType = store.getDbProperties().getType();
            if (dbType instanceof HsqlType || dbType instanceof HsqlInMemoryType) {
                Project ideaProject = project.getProject();
                // The task is cancellable, and its title includes the store's string form so that
                // parallel tasks can be told apart.
                Task.Backgroundable startHsqlServerTask = new Task.Backgroundable(ideaProject, "Start HSQL Server: " + store.toString(), true, null) {

                    @Override
                    public void run(@NotNull ProgressIndicator progressIndicator) {
                        // Blocks this background thread until the server is started, then
                        // schedules a tool window update so it shows the new state.
                        dbManager.startHsqlServerBlocking(store, ideaProject, this, true);
                        CubaProjectUtils.scheduleToolWindowUpdate(ideaProject);
                    }

                };
                // Asynchronous start, so the caller's read action returns without waiting for any
                // server.
                ProgressManager.getInstance().runProcessWithProgressAsynchronously(
                        startHsqlServerTask, new BackgroundableProcessIndicator(startHsqlServerTask));
            }
        }
    }

}
