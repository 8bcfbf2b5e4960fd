/*
 * Adds and removes the application modules of a Gradle-built CUBA project inside the IDE. Each
 * change first edits the module files and the Gradle settings and build scripts inside write
 * commands, then asks the IDE to re-import the Gradle project and runs an optional callback once
 * that import succeeds. The front module takes its own path: it asks the user for a generator set,
 * checks for Node.js, then fetches generators and tooling asynchronously and runs the "app"
 * generator. manageModule carries the per-module script edits in both directions, chosen by a
 * boolean.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.front.PolymerToolingInfo;
import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.FrontCreationWindow;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.GradleNodeRunner.FrontGenerationContext;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.IncorrectOperationException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ProjectModuleManager {
    private static final Logger log = Logger.getInstance(ProjectModuleManager.class);
    /**
     * Matched case-insensitively against generator names when the front module is generated.
     */
    private static final String APP_GENERATOR = "app";
    Project project;

    private StudioProject studioProject;
    private ProjectWriter projectWriter;
    private ProjectCreator projectCreator;
    private SearchHelper searchHelper;
    private DataStoreManager dataStoreManager;
    private AppPropertiesFacade appPropertiesFacade;
    private DumbService dumbService;

    /**
     * All collaborators come in through the constructor, and getInstance returns the instance
     * registered as a project service.
     */
    public  ProjectModuleManager(Project project,
                                 StudioProject studioProject,
                                 ProjectWriter projectWriter,
                                 ProjectCreator projectCreator,
                                 SearchHelper searchHelper,
                                 DataStoreManager dataStoreManager,
                                 AppPropertiesFacade appPropertiesFacade,
                                 DumbService dumbService) {
        this.project = project;

        this.studioProject = studioProject;

        this.projectWriter = projectWriter;
        this.projectCreator = projectCreator;
        this.searchHelper = searchHelper;
        this.dataStoreManager = dataStoreManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.dumbService = dumbService;
    }

    public static ProjectModuleManager getInstance(Project project) {
        return ServiceManager.getService(project, ProjectModuleManager.class);
    }

    /**
     * Only FRONT, CORE, DESKTOP, GUI, PORTAL, WEB and WEB_TOOLKIT are accepted; any other module
     * throws IllegalArgumentException before any file is touched.
     */
    public void addModule(CubaModule module, @Nullable Runnable importFinishedCallback) {
        if (module == CubaModule.FRONT) {
            addFrontModule(importFinishedCallback);
            return;
        }

        // Picks the ProjectCreator method that writes the new module's files; it runs later in a
        // write command with the project and its model.
        BiConsumer<Project, StudioProject> createFileContents;
        switch (module) {
            case CORE:
                createFileContents = projectCreator::createCoreModule;
                break;
            case DESKTOP:
                createFileContents = projectCreator::createDesktopClientModule;
                break;
            case GUI:
                createFileContents = projectCreator::createGuiModule;
                break;
            case PORTAL:
                createFileContents = projectCreator::createPortalModule;
                break;
            case WEB:
                createFileContents = projectCreator::createWebClientModule;
                break;
            case WEB_TOOLKIT:
                createFileContents = projectCreator::createWebToolkitModule;
                break;
            default:
                throw new IllegalArgumentException(String.format("An unsupported CubaModule '%s' was passed " +
                        "to the ProjectModuleManager#addModule", module.toString()));
        }

        // Files are created first, in their own undoable command, so the settings and build script
        // edits below operate on a project that already holds the module.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, (Runnable)() ->
                createFileContents.accept(project, studioProject), new PsiFile[0]);

        // The script updates and the Gradle re-import are postponed until the IDE leaves dumb
        // mode, i.e. until indexing of the new files is over.
        dumbService.runWhenSmart(() -> {
            WriteCommandAction.runWriteCommandAction(project, "Update CUBA project files", null, (Runnable) () ->
                    manageModule(module, true), new PsiFile[0]);

            refreshProject(importFinishedCallback);
        });
    }

    /**
     * Either cancellation (closing the type dialog, or declining the Node.js download) returns
     * before anything is written.
     */
    private void addFrontModule(Runnable importFinishedCallback) {
        GeneratorsInfo generatorsInfo = FrontCreationWindow.askForPredefinedFrontModuleType(project);
        if (generatorsInfo == null) {
            return;
        }

        // Result of this check also decides whether the build script is set up to download Node.
        FrontModuleNodeDownload needToDownloadNode = isNeededToDownloadNode(generatorsInfo);
        if (needToDownloadNode == FrontModuleNodeDownload.CANCEL) {
            return;
        }

        // One command creates the files, registers the module in the scripts and sets up its build
        // script, so all three can be undone together.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, (Runnable) () -> {
            projectCreator.createFrontModule(project, studioProject);

            manageModule(CubaModule.FRONT, true);
            // The second flag is true only when the user agreed to download Node; NO, used when
            // Node was found or on platforms before 7.1, passes false.
            ProjectWriter.getInstance(project).setupFrontModuleBuildScript(
                    generatorsInfo.getBower(), needToDownloadNode == FrontModuleNodeDownload.YES);
        }, new PsiFile[0]);

        // Generation happens after the write command, asynchronously, so the generator lookup does
        // not block the caller.
        GradleNodeRunner gradleNodeRunner = GradleNodeRunner.getInstance(project);
        gradleNodeRunner.getGeneratorsAndTooling()
                .thenAcceptAsync((FrontGenerationContext context) -> {
                    PolymerToolingInfo info = context.getToolingInfo();
                    // Generators are looked up again by the name the user picked in the dialog.
                    GeneratorsInfo genInfo = context.getGeneratorsByName(generatorsInfo.getName());
                    if (info != null && genInfo != null) {
                        // If no generator is named "app", null is passed on to the generator
                        // runner.
                        GeneratorInfo appGenerator = StreamEx.of(genInfo.getGenerators())
                                .findFirst(g -> APP_GENERATOR.equalsIgnoreCase(g.getName()))
                                .orElse(null);

                        FrontGeneratorRunner projInitTool = FrontGeneratorRunner.getInstance(project);
                        projInitTool.run(generatorsInfo.getName(), appGenerator, info,
                                FrontDesignHelper.getFrontModulePath(project));
                    } else {
                        // Missing tooling or generators only produce this notification; the
                        // refresh in the next stage still runs because this stage ends normally.
                        CubaNotificationsManager.showNotification("Unable to generate front module files. " +
                                "Try to remove module and create it again.", project);
                    }
                }).thenAccept(result -> refreshProject(importFinishedCallback))
                    .exceptionally(e -> {
                        // Any exception from the lookup or the generator stage lands here, skips
                        // the refresh and the callback, and is posted as an ExceptionEvent.
                        new ExceptionEvent(this, e, true, false)
                                .post(project);
                        return null;
                    });

    }

    /**
     * Returns CANCEL when the user declines the dialog, YES when they accept, and NO without
     * asking when the platform is older than 7.1 or Node is found.
     */
    private FrontModuleNodeDownload isNeededToDownloadNode(GeneratorsInfo generatorsInfo) {
        FrontModuleNodeDownload needToDownloadNode;
        // The Node probe runs only on 7.1+ platforms, because of short-circuit evaluation.
        if (PlatformVersion.platform_7_1_plus(project) && !isHasNode()) {
            int result = Messages.showDialog(
                    PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.text", generatorsInfo.getName()),
                    PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.title"),
                    new String[]{Messages.YES_BUTTON, Messages.CANCEL_BUTTON},
                    0,
                    Messages.getQuestionIcon());

            // Button indexes follow the array above: 0 is Yes, 1 is Cancel. Any result other than
            // 0 cancels.
            if (result != 0) {
                needToDownloadNode = FrontModuleNodeDownload.CANCEL;
            } else {
                needToDownloadNode = FrontModuleNodeDownload.YES;
            }
        } else {
            needToDownloadNode = FrontModuleNodeDownload.NO;
        }
        return needToDownloadNode;
    }

    /**
     * Node counts as present whenever exec starts the process, unless it exits with a non-zero
     * code within the wait. The output is never read.
     */
    private boolean isHasNode() {
        try {
            // On macOS the command goes through bash rather than being started directly.
            String[] command = {"node", "--version"};
            if (SystemInfo.isMac) {
                command = new String[]{"bash", "-c", "node --version"};
            }
            Process p = Runtime.getRuntime().exec(command);
            if (p == null) {
                log.info("Node process is null");
                return false;
            }

            try {
                // Waits at most 100 ms; a process still running after that, or one that exited
                // with code 0, counts as Node being present.
                if (p.waitFor(100, TimeUnit.MILLISECONDS) && p.exitValue() != 0) {
                    log.info("Node process exited with code " + p.exitValue());
                    return false;
                }
            } catch (InterruptedException e) {
                // Interruption during the wait is treated as success, because the process did
                // start.
                log.info("Node process is started but was interrupted after 100ms");
                return true;
            }

            // The process is killed in case it is still running after 100 ms.
            OSProcessUtil.killProcess(p);

        } catch (IOException e) {
            log.info("Unable to start node process", e);
            return false;
        }
        log.info("Node is found in PATH");
        return true;
    }

    /**
     * Accepts the same seven modules as addModule; WEB_THEMES or any other module throws
     * IllegalArgumentException.
     */
    public void removeModule(CubaModule module) {
        if (module == CubaModule.CORE
                || module == CubaModule.DESKTOP
                || module == CubaModule.GUI
                || module == CubaModule.PORTAL
                || module == CubaModule.WEB
                || module == CubaModule.WEB_TOOLKIT
                || module == CubaModule.FRONT) {

            // Directory deletion and script cleanup share one undoable command.
            WriteCommandAction.runWriteCommandAction(project, "Remove module", null, (Runnable)() -> {
                removeModuleDir(module);
                manageModule(module, false);
                // remove web-themes module if present
                if (module == CubaModule.WEB) {
                    CubaModule webThemes = CubaModule.WEB_THEMES;
                    // Web-themes entries are removed only when that module's root exists, so
                    // removing WEB from a project without themes leaves the scripts untouched.
                    if (CubaModuleManager.getInstance(project).getModuleRoot(webThemes) != null) {
                        projectWriter.addModuleToSettingsGradle(webThemes.getModuleName(), false);
                        projectWriter.addWebThemesToBuildGradle(false, true);
                    }
                }
            }, new PsiFile[0]);

            // Removing WEB also removes WEB_TOOLKIT when the project has it; that recursive call
            // does its own refresh, so the project is refreshed exactly once either way.
            if (module == CubaModule.WEB && studioProject.isWebToolkit()) {
                removeModule(CubaModule.WEB_TOOLKIT);
            } else {
                refreshProject(null);
            }
        } else {
            throw new IllegalArgumentException(String.format("An unsupported CubaModule '%s' was passed " +
                    "to the ProjectModuleManager#removeModule", module.toString()));
        }
    }

    /**
     * shouldAdd=true adds entries and false removes them; settings.gradle is updated for every
     * module before the module-specific edits.
     */
    private void manageModule(CubaModule module, boolean shouldAdd) {
        projectWriter.addModuleToSettingsGradle(module.getModuleName(), shouldAdd);
        switch (module) {
            case CORE:
                projectWriter.addCoreModuleToBuildGradle(shouldAdd);
                projectWriter.updatePersistenceFiles(shouldAdd);
                break;
            case DESKTOP:
                projectWriter.addDesktopModuleToBuildGradle(shouldAdd);
                // Data stores are written to the properties file only when adding; removal leaves
                // that file as it is.
                if (shouldAdd) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case GUI:
                projectWriter.addGuiModuleToBuildGradle(shouldAdd);
                projectWriter.updateWebScreensXml(shouldAdd);
                break;
            case PORTAL:
                projectWriter.addPortalModuleToBuildGradle(shouldAdd);
                if (shouldAdd) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case WEB:
                projectWriter.addWebModuleToBuildGradle(shouldAdd);
                break;
            case WEB_TOOLKIT:
                projectWriter.addWebToolkitModuleToBuildGradle(shouldAdd);
                // With root package com.example.shop the property becomes
                // com.example.shop.web.toolkit.ui.AppWidgetSet; on removal null is passed.
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.widgetSet", shouldAdd ?
                        studioProject.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null);
                projectWriter.updateWebModuleWebXml(shouldAdd);
                break;
            case FRONT:
                // For FRONT only the build script entry is changed; the settings.gradle entry was
                // handled above.
                projectWriter.addFrontModuleToBuildGradle(shouldAdd);
            default:
        }
    }

    private void removeModuleDir(CubaModule module) {
        // The directory is expected at <project path>/modules/<module name>; a directory that is
        // not found in project scope is silently skipped.
        Path modulePath = Paths.get(studioProject.getPath(), "modules", module.getModuleName());
        PsiDirectory moduleVFDir = searchHelper.findDirectory(modulePath.toString(), ProjectScope.getProjectScope(project));

        if(moduleVFDir != null) {
            try {
                moduleVFDir.delete();

            } catch (IncorrectOperationException e) {
                // When PSI deletion is refused, the directory is deleted straight from disk
                // through its IO file.
                FileUtil.delete(VfsUtilCore.virtualToIoFile(moduleVFDir.getVirtualFile()));
            }
        }
    }

    /**
     * The refresh is scheduled through invokeLater and runs in the background, so this returns
     * before the import completes.
     */
    private void refreshProject(@Nullable Runnable importFinishedCallback) {
        ExternalSystemUtil.invokeLater(project, () -> ExternalSystemUtil.refreshProjects(
                new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                        .callback(new ExternalProjectRefreshCallback() {
                            @Override
                            public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
                                // Without project data nothing is imported and the callback is not
                                // run.
                                if (externalProject == null) {
                                    return;
                                }
                                // The callback runs only after the imported data has been applied
                                // to the IDE project.
                                ProjectDataManager.getInstance().importData(externalProject, project, false);

                                if (importFinishedCallback != null) {
                                    importFinishedCallback.run();
                                }
                            }
                        })
                        .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                        .build()));
    }
}
