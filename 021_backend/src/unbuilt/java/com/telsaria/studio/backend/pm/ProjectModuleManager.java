/*
 * Adds and removes project modules by generating or deleting their files, registering or
 * unregistering them in the Gradle settings and build scripts, and then re-importing the Gradle
 * project. Each change runs inside a write command. Adding a non-front module creates the files
 * first and edits the build scripts once indexing finishes. Adding the front module first asks the
 * user for a generator and about a Node.js download, then runs the generator asynchronously.
 * manageModule holds the per-module build-file edits shared by add and remove, and refreshProject
 * runs the closing background Gradle refresh.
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
import com.intellij.openapi.externalSystem.importing.ImportSpec;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ProjectModuleManager {
    private static final Logger log = Logger.getInstance(ProjectModuleManager.class);
    /**
     * Name of the generator picked from the chosen generator set, matched ignoring case.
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
     * Looks up the project services once; the manager itself is a per-project service obtained
     * through getInstance.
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

    public static ProjectModuleManager getInstance(Project project) {
        return ServiceManager.getService(project, ProjectModuleManager.class);
    }

    public void addModule(@NotNull CubaModule cubaModule) {
        addModule(cubaModule, null);
    }

    /**
     * Uses the current StudioProject as the project info.
     */
    public void addModule(@NotNull CubaModule cubaModule, @Nullable Runnable exceptionHandler) {
        addModule(studioProject, cubaModule, exceptionHandler);
    }

    /**
     * The exceptionHandler runs after the Gradle refresh finishes, on success as well as on
     * failure, so it acts as a completion hook; null means nothing runs.
     */
    public void addModule(@NotNull ProjectInfoProvider projectInfo, @NotNull CubaModule cubaModule, @Nullable Runnable exceptionHandler) {            
        if (cubaModule == CubaModule.FRONT) {
            addFrontModule(projectInfo, exceptionHandler);
            return;
        }        
        
        // Only these six module types have a creator. Any other value reaches the default branch
        // and throws before any file is touched.
        BiConsumer<Project, ProjectInfoProvider> creatorFunction;
        switch (cubaModule) {
            case CORE:
                creatorFunction = projectCreator::createCoreModule;
                break;
            case WEB:
                creatorFunction = projectCreator::createWebClientModule;
                break;
            case DESKTOP:
                creatorFunction = projectCreator::createDesktopClientModule;
                break;
            case PORTAL:
                creatorFunction = projectCreator::createPortalModule;
                break;
            case WEB_TOOLKIT:
                creatorFunction = projectCreator::createWebToolkitModule;
                break;
            case GUI:
                creatorFunction = projectCreator::createGuiModule;
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "An unsupported CubaModule '%s' was passed to the ProjectModuleManager#addModule", cubaModule.toString()));
        }

        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, () -> {
                    creatorFunction.accept(project, projectInfo);
                });

        // The build-script edits wait until the IDE leaves dumb mode, so they follow indexing of
        // the files just created. The refresh runs after them inside the same smart-mode task.
        dumbService.runWhenSmart(() -> {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update CUBA project files")
                    .run(() -> manageModule(projectInfo, cubaModule, true));

            refreshProject(exceptionHandler);
        });
    }

    private void addFrontModule(ProjectInfoProvider projectInfo, Runnable exceptionHandler) {
        // A null answer means the user closed the window, so nothing is created.
        GeneratorsInfo generatorInfo = FrontCreationWindow.askForPredefinedFrontModuleType(project);

        if (generatorInfo == null) {
            return;
        }

        // YES also makes the build script download Node.js. CANCEL aborts before any file is
        // written.
        FrontModuleNodeDownload yes = isNeededToDownloadNode(generatorInfo);

        if (yes == FrontModuleNodeDownload.CANCEL) {
            return;
        }

        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, () -> {
            projectCreator.createFrontModule(project, projectInfo, generatorInfo.getCustomVersion());

            // Runs the dumb-mode tasks queued by the file creation right away, before the
            // build-file edits that follow in the same write command.
            DumbService.getInstance(project)
                    .completeJustSubmittedTasks();

            manageModule(projectInfo, CubaModule.FRONT, true);

            ProjectWriter.getInstance(project)
                    .setupFrontModuleBuildScript(generatorInfo.getBower(), yes == FrontModuleNodeDownload.YES);
        }, new PsiFile[0]);

        // Generation runs asynchronously after the write command returns. An exception from
        // fetching, generating or refreshing reaches the exceptionally stage and is posted as an
        // ExceptionEvent.
        GradleNodeRunner.getInstance(project)
                .getGeneratorsAndTooling()
                .thenAcceptAsync(frontGenerationContext -> {

                    PolymerToolingInfo toolingInfo = frontGenerationContext.getToolingInfo();
                    GeneratorsInfo generatorsInfo = frontGenerationContext.getGeneratorsByName(generatorInfo.getName());

                    // After this notification the lambda returns normally, so the next stage still
                    // refreshes the project.
                    if (toolingInfo == null || generatorsInfo == null) {
                        CubaNotificationsManager.showNotification("Unable to generate front module files. " +
                                "Try to remove module and create it again.", project);
                        return;
                    }

                    // If the set has no generator named app, null is passed on as the selected
                    // generator.
                    GeneratorInfo selectedGenerator = StreamEx.of(generatorsInfo.getGenerators())
                            .findFirst(generator -> APP_GENERATOR.equalsIgnoreCase(generator.getName()))
                            .orElse(null);

                    FrontGeneratorRunner.getInstance(project).run(generatorInfo.getName(), selectedGenerator, toolingInfo,
                            FrontDesignHelper.getFrontModulePath(project));
                }).thenAccept(v -> refreshProject(exceptionHandler)
                ).exceptionally(e -> {
                    new ExceptionEvent(this, e, true, false)
                                .post(project);

                    return null;
                });
    }

    /**
     * The dialog appears only on platform 7.1 or later when Node.js is not found. Every other
     * project gets NO, which means no download and no dialog.
     */
    private FrontModuleNodeDownload isNeededToDownloadNode(GeneratorsInfo generatorInfo) {
        if (PlatformVersion.platform_7_1_plus(project) && !isHasNode()) {
            int result = Messages.showDialog(
                    PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.text", generatorInfo.getName()),
                    PolymerResourceBundle.message("FrontCreationWindow.nodeJsNotFound.title"),
                    new String[]{Messages.YES_BUTTON, Messages.CANCEL_BUTTON}, 0,
                    Messages.getQuestionIcon());

            // Only the Yes button, index 0, counts as YES. Any other result aborts.
            if (result != 0) {
                return FrontModuleNodeDownload.CANCEL;
            } else {
                return FrontModuleNodeDownload.YES;
            }
        } else {
            return FrontModuleNodeDownload.NO;
        }
    }

    /**
     * Node.js counts as present once the process starts, unless it exits with a non-zero code within
     * the wait; output is not checked. The process gets up to 100 ms and is then killed.
     */
    private boolean isHasNode() {
        try {
            String cmd = "node --version";
            Process process;
            if (SystemInfo.isMac) {
                process = Runtime.getRuntime().exec(new String[]{"bash", "-c", cmd});
            } else {
                process = Runtime.getRuntime().exec(cmd);
            }
            if (process == null) {
                log.info("Node process is null");
                return false;
            }

            // A process that finished with a non-zero exit code means Node.js is absent. The
            // process is killed below whether or not it has finished.
            boolean finished = process.waitFor(100, TimeUnit.MILLISECONDS);
            OSProcessUtil.killProcess(process);
            if (finished && process.exitValue() != 0) {
                log.info("Node process exited with a non-zero code");
                return false;
            }
        } catch (IOException e) {
            log.info("Unable to start node process", e);
            return false;
        } catch (InterruptedException e) {
            // process existing
            log.info("Node process is started but was interrupted after 100ms");
            return true;
        }

        log.info("Node is found in PATH");
        return true;
    }

    /**
     * Outcome of the Node.js check: YES adds the download to the front build script, NO leaves it
     * out, and CANCEL stops module creation.
     */
    private enum FrontModuleNodeDownload {
        YES,
        NO,
        CANCEL
    }

    public void removeModule(@NotNull CubaModule cubaModule) {
        removeModule(studioProject, cubaModule);
    }

    /**
     * Accepts the six module types that addModule creates, plus FRONT; any other value throws
     * before anything changes.
     */
    public void removeModule(@NotNull ProjectInfoProvider projectInfo, @NotNull CubaModule cubaModule) {
        if (cubaModule != CubaModule.CORE
                && cubaModule != CubaModule.DESKTOP
                && cubaModule != CubaModule.GUI
                && cubaModule != CubaModule.PORTAL
                && cubaModule != CubaModule.WEB
                && cubaModule != CubaModule.WEB_TOOLKIT
                && cubaModule != CubaModule.FRONT) {
            throw new IllegalArgumentException(String.format(
                    "An unsupported CubaModule '%s' was passed to the ProjectModuleManager#removeModule", cubaModule.toString()));
        }

        WriteCommandAction.runWriteCommandAction(project, "Remove module", null, () -> {
            removeModuleDir(cubaModule);
            manageModule(projectInfo, cubaModule, false);

            // Removing WEB also unregisters an existing web-themes module from the settings and
            // build scripts; that module's directory is not deleted here.
            if (cubaModule == CubaModule.WEB && CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.WEB_THEMES) != null) {
                projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
                projectWriter.addWebThemesToBuildGradle(false, true);
            }
        });

        // The recursive WEB_TOOLKIT removal takes the else branch and ends in its own
        // refreshProject call, so either branch refreshes exactly once.
        if (cubaModule == CubaModule.WEB && projectInfo.isWebToolkit()) {
            removeModule(projectInfo, CubaModule.WEB_TOOLKIT);
        } else {
            refreshProject(null);
        }
    }

    /**
     * The add flag picks the direction: true registers the module and false unregisters it,
     * through the same ProjectWriter calls. Data stores are only added to module properties, never
     * removed here.
     */
    private void manageModule(ProjectInfoProvider projectInfo, CubaModule cubaModule, boolean add) {
        projectWriter.addModuleToSettingsGradle(cubaModule.getModuleName(), add);
        switch (cubaModule) {
            case CORE:
                projectWriter.addCoreModuleToBuildGradle(add);
                projectWriter.updatePersistenceFiles(add);
                break;
            case WEB:
                projectWriter.addWebModuleToBuildGradle(add);
                break;
            case DESKTOP:
                projectWriter.addDesktopModuleToBuildGradle(add);
                if (add) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(cubaModule);
                }
                break;
            case PORTAL:
                projectWriter.addPortalModuleToBuildGradle(add);
                if (add) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(cubaModule);
                }
                break;
            case WEB_TOOLKIT:
                projectWriter.addWebToolkitModuleToBuildGradle(add);

                // Points the web module at the widget set. For example, root package
                // com.example.app gives com.example.app.web.toolkit.ui.AppWidgetSet; removal
                // passes null instead.
                appPropertiesFacade.setPropertyForce(CubaModule.WEB,
                        "cuba.web.widgetSet",
                        add ? projectInfo.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null);
                projectWriter.updateWebModuleWebXml(add);
                break;
            case GUI:
                projectWriter.addGuiModuleToBuildGradle(add);
                projectWriter.updateWebScreensXml(add);
                break;
            case FRONT:
                projectWriter.addFrontModuleToBuildGradle(add);
            default:
                break;
        }
    }

    private void removeModuleDir(CubaModule cubaModule) {
        // Resolves the module directory under the project path. For example, module name core
        // gives <project path>/modules/core.
        Path modulePath = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName());

        PsiDirectory directory = searchHelper.findDirectory(modulePath.toString(), ProjectScope.getProjectScope(project));
        if (directory != null) {
            // Deletion goes through PSI first, and falls back to deleting straight from disk if
            // that throws IncorrectOperationException. A directory not found in project scope is
            // left alone.
            try {
                directory.delete();
            } catch (IncorrectOperationException e) {
                FileUtil.delete(VfsUtilCore.virtualToIoFile(directory.getVirtualFile()));
            }
        }
    }

    /**
     * Schedules a Gradle re-import through ExternalSystemUtil.invokeLater and returns at once. The
     * import runs in the background, and the handler, if given, runs when it ends.
     */
    public void refreshProject(@Nullable Runnable exceptionHandler) {
        ExternalSystemUtil.invokeLater(project, () -> {
            final ImportSpec importSpec = new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                    .callback(new ExternalProjectRefreshCallback() {
                        @Override
                        public void onSuccess(@Nullable final DataNode<ProjectData> externalProject) {
                            if (exceptionHandler != null) {
                                exceptionHandler.run();
                            }
                        }

                        @Override
                        public void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
                            // A failure only shows a notification; nothing is thrown to the
                            // caller.
                            String errorMsg = "Error while refresh the Project: " + errorMessage;

                            CubaNotificationsManager.showNotification(errorMsg, project);

                            if (exceptionHandler != null) {
                                exceptionHandler.run();
                            }
                        }
                    })
                    .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                    .build();
            ExternalSystemUtil.refreshProjects(importSpec);
        });
    }

}
