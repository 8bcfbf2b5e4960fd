/*
 * Copies an imported CubaModel into the StudioProject, then finishes the import once indexing is
 * done. importProject maps build settings such as artifact, Tomcat, WAR, uber JAR and widget set
 * style, and it detects Kotlin from library names. proceedImport creates a default run
 * configuration, then defers the rest until smart mode: resolving app components, filling
 * repositories, parsing modules and DB settings, clearing the sync flag and publishing either
 * import-failed or imported. importFromState replays this from saved state without a Gradle
 * refresh. Only a call with initFromScratch set to true stores the model as that saved state.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.DbPropertiesLoadedListener;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.model.WidgetSetStyle;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.pm.AppComponentResolver;
import com.telsaria.studio.backend.pm.AppComponentResolver.AppComponentDependency;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.intellij.project.BrokenModulesDetector;
import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectTypeService;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class CubaProjectResolver {

    private static Logger log = Logger.getInstance(CubaProjectResolver.class);

    /**
     * Looks up the project-level component registered for this class.
     */
    public static CubaProjectResolver getInstance(Project project) {
        return project.getComponent(CubaProjectResolver.class);
    }

    public void importFromState(Project project, CubaProjectState cubaProjectState) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // The project is reset before the saved model is applied, so the replay starts from a
        // fresh StudioProject state.
        studioProject.reset();
        importProject(studioProject, cubaProjectState.cubaModelState);
        proceedImport(project, studioProject, cubaProjectState.cubaModelState, false);
        // This runs at once, while the main part of proceedImport is still waiting for smart mode.
        setDbArtifacts(project, cubaProjectState.dbArtifacts);
    }

    public void importProject(StudioProject studioProject,  CubaModel cubaModel) {
        log.info("CUBA project import: importProject start");

        studioProject.setMavenLocal(cubaModel.isMavenLocal());
        studioProject.setArtifactGroup(cubaModel.getArtifactGroup());
        studioProject.setArtifactVersion(cubaModel.getArtifactVersion());
        studioProject.setArtifactSnapshot(cubaModel.isArtifactSnapshot());
        // Tomcat directory is stored with forward slashes via StudioFiles.toUnix.
        studioProject.setTomcatPath(StudioFiles.toUnix(cubaModel.getTomcatDir()));
        studioProject.setTomcatPort(cubaModel.getTomcatPort());
        studioProject.setTomcatShutdownPort(cubaModel.getTomcatShutdownPort());
        studioProject.setTomcatAjpPort(cubaModel.getTomcatAjpPort());
        studioProject.setTomcatDebugPort(cubaModel.getTomcatDebugPort());
        studioProject.setCopyright(Strings.nullToEmpty(cubaModel.getCopyright()));
        studioProject.setGroovySupport(cubaModel.isGroovySupport());
        studioProject.setGradleVersion(cubaModel.getGradleVersion());
        studioProject.setFrontClient(cubaModel.isFrontClient());
        studioProject.setOracleSystemUser(cubaModel.getOracleSystemUser());
        studioProject.setOracleSystemPassword(cubaModel.getOracleSystemPassword());

        // A WarBuild object exists only for WAR builds; otherwise it is set to null, and
        // nonGradleImport checks for that before filling app properties.
        if (cubaModel.isWarBuild()) {
            WarBuild warBuild = new WarBuild();
            warBuild.setAppHome(cubaModel.getWarAppHome());
            warBuild.setWebXml(cubaModel.getWarWebXml());
            warBuild.setAppProperties(cubaModel.getWarAppProperties());
            warBuild.setIncludeJdbcDriver(cubaModel.getWarIncludeJdbcDriver());
            warBuild.setIncludeContextXml(cubaModel.getWarIncludeContextXml());
            warBuild.setCoreContextXml(cubaModel.getWarCoreContextXml());
            warBuild.setHsqlInProcess(cubaModel.getWarHsqlInProcess());
            warBuild.setSingleWar(cubaModel.getSingleWar());
            warBuild.setLogbackConfigFile(cubaModel.getWarLogbackConfigFile());
            studioProject.setWarBuild(warBuild);
        } else {
            studioProject.setWarBuild(null);
        }

        // Same rule as the WAR case: no UberJar object unless the model enables it.
        if (cubaModel.isUberJar()) {
            UberJar uberJar = new UberJar();
            uberJar.setCustomJettyEnvironmentXml(cubaModel.getUberCustomJettyEnvironmentXml());
            uberJar.setAppProperties(cubaModel.getUberAppProperties());
            uberJar.setCorePort(cubaModel.getUberCorePort());
            uberJar.setWebPort(cubaModel.getUberWebPort());
            uberJar.setPortalPort(cubaModel.getUberPortalPort());
            uberJar.setLogbackConfigFile(cubaModel.getUberLogbackConfigFile());
            uberJar.setSingleUberJar(cubaModel.isSingleUberJar());
            studioProject.setUberJar(uberJar);
        } else {
            studioProject.setUberJar(null);
        }

        // A null style leaves the current value unchanged; an unknown name makes valueOf throw, so
        // for example "FOO" falls back to OBF.
        if (cubaModel.getWidgetSetStyle() != null) {
            WidgetSetStyle widgetSetStyle;
            try {
                widgetSetStyle = WidgetSetStyle.valueOf(cubaModel.getWidgetSetStyle());
            } catch (IllegalArgumentException e) {
                widgetSetStyle = WidgetSetStyle.OBF;
            }
            studioProject.setWidgetSetStyle(widgetSetStyle);
        }

        // Kotlin support is taken from the project's libraries, not from the model.
        studioProject.setKotlinSupport(isKotlinSupport(studioProject.getProject()));
    }

    /**
     * Returns true if any named project-level library has "kotlin" in its name, matched
     * case-sensitively; unnamed libraries are skipped.
     */
    private boolean isKotlinSupport(Project project) {
        return StreamEx.of(
                LibraryTablesRegistrar.getInstance()
                        .getLibraryTable(project)
                        .getLibraries()
        ).anyMatch(library -> library.getName() != null && library.getName().contains("kotlin"));
    }

    public void proceedImport(Project project, StudioProject studioProject, CubaModel cubaModel, boolean initFromScratch) {
        log.info("CUBA project import: proceedImport start");
        // The run configuration is created at once, before the deferred work runs.
        CubaRunConfigurationType
                .createDefaultConfigurationForProjectIfNotExists(project);

        AppComponentResolver appComponentResolver = AppComponentResolver.getInstance(project);

        // App components are turned into group/name/version dependencies now, outside the deferred
        // task.
        List<AppComponentDependency> appComponents = cubaModel.getAppComponents().stream()
                .map(appComp -> new AppComponentDependency(
                        appComp.getGroup(), appComp.getName(), appComp.getVersion()))
                .collect(Collectors.toList());

        // The task runs only after indexing ends, and the project may have been closed by then,
        // hence the disposed check.
        DumbService.getInstance(project).smartInvokeLater(() -> {
            log.info("CUBA project import: smartInvokeLater start");
            if (project.isDisposed())
                return;

            boolean appCompDependenciesResolved = appComponentResolver.resolveAppComponents(studioProject, appComponents);

            // If resolution fails, the sync flag is cleared and import-failed is published, and no
            // parsing is done.
            if (!appCompDependenciesResolved) {
                studioProject.setSyncInProgress(false);
                project.getMessageBus()
                        .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC)
                        .projectImportFailed();
                return;
            }

            // Repository URL and credentials are copied into parser models before being stored on
            // the studio project.
            List<ProjectParser.RepositoryModel> repositoryModels = cubaModel.getRepositories().stream()
                    .map(rep -> new ProjectParser.RepositoryModel(rep.getUrl(), rep.getUser(), rep.getPassword()))
                    .collect(Collectors.toList());
            ProjectParser.getInstance(project).fillRepositories(studioProject, repositoryModels);

            nonGradleImport(project, studioProject);

            // Widget set inheritance and app component descriptors are checked only after the
            // non-Gradle parsing has filled the project.
            ProjectWriter projectWriter = ProjectWriter.getInstance(project);
            projectWriter.checkWidgetSetInheritance();

            AppComponentDescriptorLoader appComponentDescriptorLoader = AppComponentDescriptorLoader.getInstance(project);
            appComponentDescriptorLoader.checkAppComponentDescriptor();

            log.info("CUBA project imported successfully: " + project.getBasePath());

            // The sync flag is cleared before projectImported is published, so listeners see a
            // finished sync.
            studioProject.setSyncInProgress(false);

            project.getMessageBus()
                    .syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC)
                    .projectImported();

            // Notifies the application-level watcher, which publishes the CUBA imported event only
            // for the first parsed project.
            CubaProjectWatcher.getInstance().cubaProjectImported(studioProject);

            // The frame is null when the project has no window, so the refresh is skipped.
            IdeFrameImpl frame = WindowManagerEx.getInstanceEx().getFrame(project);
            if (frame != null){
                frame.updateView();
            }

            // Replays from saved state pass false here, so they never overwrite the stored model.
            if (initFromScratch) {
                CubaProjectState.getInstance(project).setCubaState(cubaModel);
            }
        });
    }

    /**
     * Entries whose file no longer exists are dropped; the rest are added to the existing artifact
     * map as File objects.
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
     * Sets the project type and parses modules and DB settings inside one read action; the
     * source-folder check runs after that read action.
     */
    private void nonGradleImport(Project project, StudioProject studioProject) {
        ProjectParser projectParser = ProjectParser.getInstance(project);
        BrokenModulesDetector brokenModulesDetector = BrokenModulesDetector.getInstance(project);
        ProjectTypeService.setProjectType(project, StudioProject.CUBA_PROJECT_TYPE);
        ReadAction.run(() -> {
            brokenModulesDetector.checkModuleStructure();

            projectParser.parseModulePrefix(studioProject);
            // DB properties are parsed before DB_PROPERTIES_LOADED is published, so listeners can
            // read them.
            projectParser.parseDbProperties(studioProject);
            project.getMessageBus()
                    .syncPublisher(DbPropertiesLoadedListener.DB_PROPERTIES_LOADED_TOPIC)
                    .dbPropertiesLoaded();

            DbManager dbManager = DbManager.getInstance(project);
            dbManager.loadDrivers(CustomDbLoader.getInstance(project));

            // The HSQL database check runs only for projects with a core module; a SQLException is
            // posted as an ExceptionEvent instead of stopping the import.
            if (studioProject.isCore()) {
                try {
                    if (DbType.HSQL == studioProject.getMainDbProperties().getType())
                        dbManager.dbExists();
                } catch (SQLException e) {
                    new ExceptionEvent(this, e)
                            .post(project);
                }
            }

            WarBuild warBuild = studioProject.getWarBuild();
            if (warBuild != null) {
                // Replaces the app properties copied from the model with the text the parser
                // returns for buildWar.
                warBuild.setAppProperties(projectParser.getAppPropertiesMapAsText("buildWar"));
            }
            UberJar uberJar = studioProject.getUberJar();
            if (uberJar != null) {
                // Same replacement for the uber JAR, using the buildUberJar settings.
                uberJar.setAppProperties(projectParser.getAppPropertiesMapAsText("buildUberJar"));
            }
        });

        brokenModulesDetector.checkModulesSourceFolders();
    }
}
