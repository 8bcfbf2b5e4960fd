/*
 * Adds and removes project modules in the IDE, as a service with one instance per project. For
 * every module but the front one, it writes the module files, waits until indexing is over,
 * updates settings, build and config files through manageModule, and then refreshes Gradle. The
 * front module path asks which generator type to use and possibly whether to download node, writes
 * files and the build script, and then generates the app files from asynchronously loaded
 * generator tooling. Removal deletes the module directory and reverts the same file edits. Each
 * path ends in refreshProject, which re-imports Gradle data, notifies CubaModuleManager, fires a
 * roots change and only then runs the caller's postAction.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;
import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.FrontCreationWindow;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ProjectModuleManager {

    private static final Logger log = Logger.getInstance(ProjectModuleManager.class);

    private static final String APP_GENERATOR = "app";

    /**
     * Package-visible, unlike the other fields.
     */
    Project project;
    private StudioProject studioProject;
    private ProjectWriter projectWriter;
    private ProjectCreator projectCreator;
    private SearchHelper searchHelper;
    private DataStoreManager dataStoreManager;
    private AppPropertiesFacade appPropertiesFacade;
    private DumbService dumbService;

    /**
     * Fetches each per-project service once, so every method works against the same instances for
     * this project.
     */
    public ProjectModuleManager(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        projectWriter = ProjectWriter.getInstance(project);
        projectCreator = ProjectCreator.getInstance();
        searchHelper = SearchHelper.getInstance(project);
        dataStoreManager = DataStoreManager.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        dumbService = DumbService.getInstance(project);
    }

    /**
     * The instance comes from the IDE's service container, so callers share one manager per
     * project instead of constructing their own.
     */
    public static ProjectModuleManager getInstance(Project project) {
        return ServiceManager.getService(project, ProjectModuleManager.class);
    }

    /**
     * Uses the project's StudioProject as the source of root package and toolkit settings.
     */
    public void addModule(@NotNull CubaModule cubaModule, @Nullable Runnable postAction) {
        addModule(studioProject, cubaModule, postAction);
    }

    private void addModule(@NotNull ProjectInfoProvider projectInfo, @NotNull CubaModule cubaModule, @Nullable Runnable postAction) {
        // FRONT takes its own interactive path and never uses projectInfo; that path always works
        // with studioProject.
        if (cubaModule == CubaModule.FRONT) {
            addFrontModule(null, null, postAction);
            return;
        }

        // The creator only writes the module's own files; wiring it into the build happens later
        // in manageModule. Any module not listed, for example WEB_THEMES, throws before anything
        // is written.
        BiConsumer<Project, ProjectInfoProvider> creator;
        switch (cubaModule) {
            case CORE: {
                creator = projectCreator::createCoreModule;
                break;
            }
            case GUI: {
                creator = projectCreator::createGuiModule;
                break;
            }
            case WEB: {
                creator = projectCreator::createWebClientModule;
                break;
            }
            case WEB_TOOLKIT: {
                creator = projectCreator::createWebToolkitModule;
                break;
            }
            case PORTAL: {
                creator = projectCreator::createPortalModule;
                break;
            }
            case DESKTOP: {
                creator = projectCreator::createDesktopClientModule;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        String.format("An unsupported CubaModule '%s' was passed to the " +
                                "ProjectModuleManager#addModule", cubaModule.toString())
                );
            }
        }

        // The module files are created in their own write command first, so they already exist
        // when the build files are changed to reference them.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files",
                null, () -> creator.accept(project, projectInfo));

        // runWhenSmart holds back the build-file update and the Gradle refresh until indexing is
        // done. postAction runs only if that refresh succeeds.
        // 1.4.32's DumbService has no runWhenSmart: while indexing, a pooled thread waits for smart
        // mode and hands the update back to the event thread.
        Runnable whenSmart = () -> {
            // added = true makes manageModule add the module to settings.gradle and to
            // build.gradle, along with its per-module config edits.
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update CUBA project files")
                    .run(() -> manageModule(projectInfo, cubaModule, true));

            // Runs after the write command, so the Gradle refresh sees the updated build files.
            refreshProject(postAction);
        };
        if (dumbService.isDumb()) {
            AppExecutorUtil.getAppExecutorService().execute(() -> {
                dumbService.waitForSmartMode();
                ApplicationManager.getApplication().invokeLater(whenSmart);
            });
        } else {
            // When not indexing, the update runs at once on the calling thread, which therefore
            // has to be allowed to run write commands.
            whenSmart.run();
        }
    }

    /**
     * Credentials come from the arguments when either one is non-blank, and both are then taken as
     * given. For example, id "client" with a null secret passes a null secret on. When both are
     * blank, both are read from the web module's app properties.
     */
    public void addFrontModule(@Nullable String restClientId, @Nullable String restClientSecret, Runnable postAction) {

        String clientId;
        String clientSecret;
        if (StringUtils.isNotBlank(restClientId) || StringUtils.isNotBlank(restClientSecret)) {
            clientId = restClientId;
            clientSecret = restClientSecret;
        } else {
            clientId = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.rest.client.id");
            clientSecret = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.rest.client.secret");
        }

        StudioProject projectInfo = studioProject;
        // Null means the user dismissed the type dialog; nothing has been written yet at that
        // point.
        GeneratorsInfo generatorsInfo = FrontCreationWindow.askForPredefinedFrontModuleType(project);
        if (generatorsInfo == null) {
            return;
        }

        // CANCEL also returns before any file is written; YES is passed to the build script setup
        // so that it configures a node download.
        FrontModuleNodeDownload isNeedToDownloadNode = isNeededToDownloadNode(generatorsInfo);
        if (isNeedToDownloadNode == FrontModuleNodeDownload.CANCEL) {
            return;
        }

        // A single write command creates the files, flushes just-submitted indexing tasks, wires
        // the module into the build via manageModule and then writes the front build script with
        // the chosen bower setting.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files",
                null, () -> {
                    projectCreator.createFrontModule(project, projectInfo, generatorsInfo.getCustomVersion());
                    DumbService.getInstance(project).completeJustSubmittedTasks();
                    manageModule(projectInfo, CubaModule.FRONT, true);
                    ProjectWriter.getInstance(project).setupFrontModuleBuildScript(
                            generatorsInfo.getBower(), isNeedToDownloadNode == FrontModuleNodeDownload.YES);
                });

        // Generation needs generator and tooling data that arrive as a future, so it continues on
        // the stage's default async executor after this method has returned.
        GradleNodeRunner.getInstance(project)
                .getGeneratorsAndTooling()
                .thenAcceptAsync(context -> {
                    PolymerToolingInfo polymerToolingInfo = context.getToolingInfo();
                    // Looks up the generator set by the name the user picked; if it or the tooling
                    // is missing, the user gets a notification instead of generated files.
                    GeneratorsInfo resultGeneratorsInfo = context.getGeneratorsByName(generatorsInfo.getName());
                    if (polymerToolingInfo != null && resultGeneratorsInfo != null) {
                        // Picks the generator named "app", ignoring case; if there is none, null
                        // is passed to createComponent.
                        GeneratorInfo generatorInfo = StreamEx.of(resultGeneratorsInfo.getGenerators())
                                .findFirst(generator -> APP_GENERATOR.equalsIgnoreCase(generator.getName()))
                                .orElse(null);

                        FrontGeneratorRunner generator = FrontGeneratorRunner.getInstance(project);
                        // The JSON model is updated with the chosen credentials before the
                        // component is generated from it.
                        generator.updateJsonModel(clientId, clientSecret);
                        generator.createComponent(
                                generatorsInfo.getName(),
                                generatorInfo,
                                polymerToolingInfo,
                                FrontDesignHelper.getFrontModulePath(project), null, null);
                    } else {
                        CubaNotificationsManager.showNotification("Unable to generate front module files. " +
                                "Try to remove module and create it again.", project);
                    }
                }).thenAccept(v -> {
            // Runs after either branch, so the Gradle refresh and postAction also happen when only
            // the notification was shown.
            refreshProject(postAction);
        }).exceptionally(throwable -> {
            ProjectWriter.getInstance(project).refreshProject();
            new ExceptionEvent(this, throwable, true, false)
                    .post(project);
            return null;
        });
    }

    /**
     * Asks only for platform 7.1+ projects when node does not start. Option index 0 is "Yes".
     * Any other result, a dismissed dialog too, cancels.
     */
    private FrontModuleNodeDownload isNeededToDownloadNode(GeneratorsInfo generatorsInfo) {
        if (PlatformVersion.platform_7_1_plus(project) && !isHasNode()) {
            int result = Messages.showDialog(PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.text", generatorsInfo.getName()),
                    PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.title"),
                    new String[]{"&Yes", "Cancel"}, 0, Messages.getQuestionIcon());
            if (result != 0)
                return FrontModuleNodeDownload.CANCEL;
            else {
                return FrontModuleNodeDownload.YES;
            }
        }
        return FrontModuleNodeDownload.NO;
    }

    /**
     * Checks that a node process can be started and did not exit with an error within the wait;
     * its output is never read. The process is
     * killed after at most 100 ms. An IOException from exec means not found. An interruption
     * counts as found, because the process had already started.
     */
    private boolean isHasNode() {
        try {
            String[] nodeCommand = {"node", "--version"};
            // On macOS the command is run through bash -c, so a bash shell resolves "node" instead
            // of exec looking it up directly.
            if (SystemInfo.isMac) {
                nodeCommand = new String[]{"bash", "-c", "node --version"};
            }
            Process p = Runtime.getRuntime().exec(nodeCommand);
            if (p == null) {
                log.info("Node process is null");
                return false;
            }
            // Traced cases: an exit within 100 ms with code 0 counts as found; an exit with a
            // non-zero code means not found; still running after 100 ms counts as found and the
            // process is killed.
            if (p.waitFor(100, TimeUnit.MILLISECONDS) && p.exitValue() != 0) {
                log.info("Node process exited with code " + p.exitValue());
                return false;
            }
            // Reached both when the process has already exited with 0 and when it is still
            // running.
            OSProcessUtil.killProcess(p);
        } catch (IOException e) {
            log.info("Unable to start node process", e);
            return false;
        } catch (InterruptedException e) {
            log.info("Node process is started but was interrupted after 100ms");
            return true;
        }
        log.info("Node is found in PATH");
        return true;
    }

    /**
     * Uses the project's StudioProject as the info provider.
     */
    public void removeModule(@NotNull CubaModule cubaModule) {
        removeModule(studioProject, cubaModule);
    }

    public void removeModule(@NotNull ProjectInfoProvider projectInfo, @NotNull CubaModule cubaModule) {
        // Accepts seven modules, FRONT among them even though the creation switch handles FRONT
        // separately; any other value, such as WEB_THEMES, throws before anything is changed.
        if (cubaModule != CubaModule.CORE
                && cubaModule != CubaModule.DESKTOP
                && cubaModule != CubaModule.GUI
                && cubaModule != CubaModule.PORTAL
                && cubaModule != CubaModule.WEB
                && cubaModule != CubaModule.WEB_TOOLKIT
                && cubaModule != CubaModule.FRONT) {
            throw new IllegalArgumentException(
                    String.format("An unsupported CubaModule '%s' was passed to the " +
                            "ProjectModuleManager#removeModule", cubaModule.toString())
            );
        }

        // The directory is deleted and the settings, build and config edits are reverted inside
        // one write command.
        WriteCommandAction.runWriteCommandAction(project, "Remove module",
                null, () -> {
                    removeModuleDir(cubaModule);
                    manageModule(projectInfo, cubaModule, false);

                    // Removing WEB also drops web themes from settings.gradle and build.gradle
                    // when a WEB_THEMES module root exists, but only the WEB directory is deleted
                    // here.
                    if (cubaModule == CubaModule.WEB) {
                        if (CubaModuleManager.getInstance(project)
                                .getModuleRoot(CubaModule.WEB_THEMES) != null) {
                            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
                            projectWriter.addWebThemesToBuildGradle(false, true);
                        }
                    }
                });

        // When WEB_TOOLKIT is also removed, that recursive call does the refresh, so Gradle is
        // refreshed once either way.
        if (cubaModule == CubaModule.WEB && projectInfo.isWebToolkit()) {
            removeModule(projectInfo, CubaModule.WEB_TOOLKIT);
        } else {
            refreshProject(null);
        }
    }

    /**
     * Shared by add and remove: added chooses whether each edit adds or reverts. Settings.gradle
     * is changed for every module, and each case then applies that module's build and config
     * edits.
     */
    private void manageModule(ProjectInfoProvider projectInfo, CubaModule cubaModule, boolean added) {
        projectWriter.addModuleToSettingsGradle(cubaModule.getModuleName(), added);
        switch (cubaModule) {
            case CORE: {
                projectWriter.addCoreModuleToBuildGradle(added);
                projectWriter.updatePersistenceFiles(added);
                break;
            }
            case GUI: {
                projectWriter.addGuiModuleToBuildGradle(added);
                projectWriter.updateWebScreensXml(added);
                break;
            }
            case WEB: {
                projectWriter.addWebModuleToBuildGradle(added);
                break;
            }
            case WEB_TOOLKIT: {
                projectWriter.addWebToolkitModuleToBuildGradle(added);
                // For example, a root package "com.acme" gives
                // "com.acme.web.toolkit.ui.AppWidgetSet"; on removal the property is set to null.
                appPropertiesFacade.setPropertyForce(CubaModule.WEB,
                        "cuba.web.widgetSet",
                        added ? projectInfo.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null
                );
                projectWriter.updateWebModuleWebXml(added);
                break;
            }
            case PORTAL: {
                projectWriter.addPortalModuleToBuildGradle(added);

                // Data stores are written to the module properties only when the module is added;
                // removal leaves that file to the directory deletion.
                if (added)
                    dataStoreManager.addDataStoresToModulePropertiesFile(cubaModule);
                break;
            }
            case DESKTOP: {
                projectWriter.addDesktopModuleToBuildGradle(added);

                if (added)
                    dataStoreManager.addDataStoresToModulePropertiesFile(cubaModule);
                break;
            }
            case FRONT: {
                projectWriter.addFrontModuleToBuildGradle(added);
                break;
            }
        }

        // Runs for every module after its edits, whether it was added or removed.
        AppComponentDescriptorLoader.getInstance(project).markModuleAsChanged(cubaModule);
    }

    /**
     * YES means node was not found and the user agreed to a download; NO means no question was
     * needed; CANCEL stops front module creation.
     */
    private static enum FrontModuleNodeDownload {
        YES,
        NO,
        CANCEL
    }

    /**
     * The directory is looked up as <project path>/modules/<module name> within project scope; if
     * it is not found, nothing is deleted.
     */
    private void removeModuleDir(CubaModule cubaModule) {
        Path moduleFilePath = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName());
        PsiDirectory moduleDir = searchHelper
                .findDirectory(moduleFilePath.toString(), ProjectScope.getProjectScope(project));
        if (moduleDir != null) {
            try {
                moduleDir.delete();
            } catch (IncorrectOperationException e) {
                // Fall back to deleting the directory on disk
                FileUtil.delete(VfsUtilCore.virtualToIoFile(moduleDir.getVirtualFile()));
            }
        }
    }

    /**
     * The refresh is queued with ExternalSystemUtil.invokeLater and runs in the background. On
     * success, the new data is imported and the module and roots listeners are notified before
     * postAction runs. On failure, only a log line is written and postAction never runs.
     */
    public void refreshProject(@Nullable Runnable postAction) {
        ExternalSystemUtil.invokeLater(project, () -> {
            ExternalSystemUtil.refreshProjects(
                    new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                    .callback(new ExternalProjectRefreshCallback() {
                        @Override
                        public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
                            WriteCommandAction.writeCommandAction(project)
                                    .withName("Update after module create")
                                    .run(() -> {
                                        if (externalProject != null) {
                                            ProjectDataManager projectDataManager = ServiceManager.getService(ProjectDataManager.class);
                                            projectDataManager.importData(externalProject.getChildren(),
                                                    project, true);
                                        } else {
                                            log.info("Project data is null after project refresh");
                                        }
                                        CubaModuleManager.getInstance(project).onModuleChange();
                                        // A roots change with an empty action, with events fired,
                                        // makes root-dependent IDE state reload after the import.
                                        ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(() -> {}, false, true);

                                        if (postAction != null)
                                            postAction.run();
                                    });
                        }

                        @Override
                        public void onFailure(@NotNull String s, @Nullable String s1) {
                            log.info("Unable to refresh gradle project");
                        }
                    })
                    .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                    .build());
        });
    }
}
