/*
 * Copies a CubaModel, built by Gradle or restored from CubaProjectState, into the project's
 * StudioProject and then finishes the import. importProject sets the build, server and packaging
 * settings. proceedImport defers the rest until indexing is done: it resolves app components,
 * fills repositories, runs the file parsing in nonGradleImport and publishes either the imported
 * or the failed event. Both outcomes clear the sync-in-progress flag. importFromState chains these
 * steps for a saved state and then restores the database artifact files.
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
import com.telsaria.studio.backend.pm.AppComponentResolver;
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
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CubaProjectResolver {

    private static Logger log = Logger.getInstance(CubaProjectResolver.class);

    public static CubaProjectResolver getInstance(Project project) {
        return project.getComponent(CubaProjectResolver.class);
    }

    public void importFromState(Project project, CubaProjectState cubaProjectState) {
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.reset();

        importProject(studioProject, cubaProjectState.cubaModelState);

        // With false, the deferred task does not write this model back into CubaProjectState,
        // which it was read from.
        proceedImport(project, studioProject, cubaProjectState.cubaModelState, false);

        // This runs right away, while the task scheduled by proceedImport may still be pending.
        setDbArtifacts(project, cubaProjectState.dbArtifacts);
    }

    public void importProject(StudioProject studioProject, CubaModel cubaModel) {
        studioProject.setMavenLocal(cubaModel.isMavenLocal());
        studioProject.setArtifactGroup(cubaModel.getArtifactGroup());
        studioProject.setArtifactVersion(cubaModel.getArtifactVersion());
        studioProject.setArtifactSnapshot(cubaModel.isArtifactSnapshot());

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

        // Packaging objects are rebuilt on every import, and when the model turns WAR building
        // off, the previous WarBuild is replaced with null.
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

        // With no style in the model, the project's current widget set style is left as it is.
        if (cubaModel.getWidgetSetStyle() != null) {
            WidgetSetStyle widgetSetStyle;
            try {
                widgetSetStyle = WidgetSetStyle.valueOf(cubaModel.getWidgetSetStyle());
            } catch (IllegalArgumentException e) {
                // A name that matches no enum constant falls back to OBF instead of failing the
                // import.
                widgetSetStyle = WidgetSetStyle.OBF;
            }
            studioProject.setWidgetSetStyle(widgetSetStyle);
        }
    }

    /**
     * Only the run configuration and the app component list are built on the calling thread.
     * Everything else waits for smartInvokeLater, so it runs after indexing ends and is skipped if
     * the project was disposed in the meantime.
     */
    public void proceedImport(Project project, StudioProject studioProject, CubaModel cubaModel, boolean syncModel) {
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);

        AppComponentResolver appComponentResolver = AppComponentResolver.getInstance(project);
        // Components are turned into plain group, name and version triples before the deferred
        // task runs.
        List<AppComponentResolver.AppComponentDependency> appComponents = cubaModel.getAppComponents().stream()
                .map(component -> new AppComponentResolver.AppComponentDependency(
                        component.getGroup(), component.getName(), component.getVersion()
                ))
                .collect(Collectors.toList());

        DumbService.getInstance(project).smartInvokeLater(() -> {
            if (project.isDisposed()) {
                return;
            }

            // A failed resolve stops the import here: repositories, parsing and the imported event
            // are skipped, but the sync flag is still cleared so the project is not left marked as
            // syncing.
            if (!appComponentResolver.resolveAppComponents(studioProject, appComponents)) {
                studioProject.setSyncInProgress(false);

                ProjectDataImportFailedListener publisher = project.getMessageBus()
                        .syncPublisher(ProjectDataImportFailedListener.PROJECT_DATA_IMPORT_FAILED_TOPIC);
                publisher.projectImportFailed();
                return;
            }

            // Each repository's url, user and password are mapped into the parser's own model
            // before being stored on the project.
            List<ProjectParser.RepositoryModel> repositories = cubaModel.getRepositories().stream()
                    .map(repositoryModel -> new ProjectParser.RepositoryModel(
                            repositoryModel.getUrl(),
                            repositoryModel.getUser(),
                            repositoryModel.getPassword()
                    ))
                    .collect(Collectors.toList());
            ProjectParser projectParser = ProjectParser.getInstance(project);
            projectParser.fillRepositories(studioProject, repositories);

            // Parsing and the widget set and descriptor checks come before the imported event, so
            // its listeners see the parsed data.
            nonGradleImport(project, studioProject);
            ProjectWriter.getInstance(project).checkWidgetSetInheritance();
            AppComponentDescriptorLoader.getInstance(project).checkAppComponentDescriptor();
            log.info("CUBA project imported successfully: " + project.getBasePath());

            studioProject.setSyncInProgress(false);

            ProjectDataImportedListener publisher = project.getMessageBus()
                    .syncPublisher(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC);
            publisher.projectImported();

            // This lets the application-wide watcher send its first-import event now that this
            // project counts as parsed.
            CubaProjectWatcher.getInstance().cubaProjectImported(studioProject);

            IdeFrameImpl frame = WindowManagerEx.getInstanceEx().getFrame(project);
            // getFrame can return null, for example when the project has no window, and the
            // refresh is then skipped.
            if (frame != null) {
                frame.updateView();
            }

            // Saving the model lets the startup activity import from state next time instead of
            // running a Gradle refresh.
            if (syncModel) {
                CubaProjectState.getInstance(project).setCubaState(cubaModel);
            }
        });
    }

    /**
     * Values are file paths as strings. An entry whose file no longer exists is skipped, and
     * entries already in getDbArtifacts under other keys are kept.
     */
    private void setDbArtifacts(Project project, Map<String, String> dbArtifact) {
        StudioProject studioProject = StudioProject.getInstance(project);

        for (Map.Entry<String, String> entry : dbArtifact.entrySet()) {
            Path artifactPath = Paths.get(entry.getValue());
            if (Files.exists(artifactPath)) {

                studioProject.getDbArtifacts().put(entry.getKey(), artifactPath.toFile());
            }
        }
    }

    /**
     * Reads project settings from files rather than from Gradle. Most steps run inside one read
     * action, and the source folder check follows after it.
     */
    private void nonGradleImport(Project project, StudioProject studioProject) {
        ProjectParser projectParser = ProjectParser.getInstance(project);
        BrokenModulesDetector moduleStructureManager = BrokenModulesDetector.getInstance(project);

        ProjectTypeService.setProjectType(project, StudioProject.CUBA_PROJECT_TYPE);

        ReadAction.run(() -> {
            moduleStructureManager.checkModuleStructure();

            projectParser.parseModulePrefix(studioProject);

            // Listeners are told the DB properties are loaded before drivers load or the database
            // check runs.
            projectParser.parseDbProperties(studioProject);
            project.getMessageBus().syncPublisher(DbPropertiesLoadedListener.DB_PROPERTIES_LOADED_TOPIC)
                    .dbPropertiesLoaded();

            DbManager dbManager = DbManager.getInstance(project);
            dbManager.loadDrivers(CustomDbLoader.getInstance(project));
            try {
                // The database existence check runs only for a core project, and an SQLException
                // is posted as an ExceptionEvent instead of aborting the import.
                if (studioProject.isCore()) {
                    dbManager.dbExists();
                }
            } catch (SQLException e) {
                new ExceptionEvent(this, e).post(project);
            }

            // App properties are taken from the buildWar and buildUberJar settings only when
            // importProject enabled that packaging, and they overwrite the values copied from the
            // model.
            WarBuild warBuild = studioProject.getWarBuild();
            if (warBuild != null) {
                warBuild.setAppProperties(projectParser.getAppPropertiesMapAsText("buildWar"));
            }

            UberJar uberJar = studioProject.getUberJar();
            if (uberJar != null) {
                uberJar.setAppProperties(projectParser.getAppPropertiesMapAsText("buildUberJar"));
            }
        });

        // This runs outside the read action, after the module structure check and the parsing.
        moduleStructureManager.checkModulesSourceFolders();
    }
}
