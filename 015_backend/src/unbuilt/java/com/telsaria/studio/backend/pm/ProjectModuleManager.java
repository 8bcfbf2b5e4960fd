/*
 * Adds and removes project modules in a Gradle-built project. Each change first writes or deletes
 * module files inside an IntelliJ write command, then updates settings and build files and related
 * configuration through ProjectWriter, and finally starts a background Gradle reimport whose
 * success callback the caller can supply. Non-front modules are created by ProjectCreator, and
 * their build-file updates wait until indexing ends. The front module instead asks the user for a
 * generator set, writes its build setup at once, and runs the front generator asynchronously
 * before reimporting. Removal deletes the module directory and reverses the same build-file edits.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.front.PolymerToolingInfo;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.FrontCreationWindow;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.IncorrectOperationException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

/**
 * Obtained as a project service; all file edits go through ProjectWriter and ProjectCreator, and
 * manageModule is the one place that maps each module kind to its build-file updates.
 */
public class ProjectModuleManager {

    Project project;
    private StudioProject studioProject;
    private ProjectWriter projectWriter;
    private ProjectCreator projectCreator;
    private SearchHelper searchHelper;
    private DataStoreManager dataStoreManager;
    private AppPropertiesFacade appPropertiesFacade;
    private DumbService dumbService;

    /**
     * Name of the generator, matched case-insensitively, that addFrontModule runs from the chosen
     * generator set.
     */
    private static final String APP_GENERATOR = "app";

    public ProjectModuleManager(Project project,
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
     * FRONT is handled separately and returns early; the other kinds pick a creator method, and
     * any kind not listed, such as WEB_THEMES, throws before any file is written. The callback
     * runs only after a successful Gradle reimport.
     */
    public void addModule(CubaModule cubaModule, @Nullable Runnable projectReimportedCallback) {
        if (cubaModule == CubaModule.FRONT) {
            addFrontModule(projectReimportedCallback);
            return;
        }

        BiConsumer<Project, StudioProject> createModuleHandler;

        switch (cubaModule) {
            case CORE:
                createModuleHandler = projectCreator::createCoreModule;
                break;
            case GUI:
                createModuleHandler = projectCreator::createGuiModule;
                break;
            case WEB:
                createModuleHandler = projectCreator::createWebClientModule;
                break;
            case WEB_TOOLKIT:
                createModuleHandler = projectCreator::createWebToolkitModule;
                break;
            case PORTAL:
                createModuleHandler = projectCreator::createPortalModule;
                break;
            case DESKTOP:
                createModuleHandler = projectCreator::createDesktopClientModule;
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("An unsupported CubaModule '%s' was passed to the ProjectModuleManager#addModule", cubaModule.toString()));
        }

        // Module files are created in this first write command; the build-file edits come later,
        // in a second command.
        WriteCommandAction.runWriteCommandAction(
                this.project,
                "Create new module files",
                null,
                () -> createModuleHandler.accept(project, studioProject),
                PsiFile.EMPTY_ARRAY);

        DumbService ds = dumbService;
        // runWhenSmart runs the block at once if indexing is not in progress and otherwise after
        // it ends, so the build-file edits and the reimport happen once indexing has finished.
        ds.runWhenSmart(() -> {
            WriteCommandAction.runWriteCommandAction(this.project,
                    "Update CUBA project files",
                    null,
                    () -> manageModule(cubaModule, true),
                    PsiFile.EMPTY_ARRAY);

            // The reimport starts only after the build files have changed, so Gradle sees the new
            // module.
            refreshProject(projectReimportedCallback);
        });
    }

    /**
     * A null answer from the dialog means the user cancelled: nothing is written and the callback
     * never runs.
     */
    private void addFrontModule(@Nullable Runnable callback) {
        GeneratorsInfo generatorsInfo = FrontCreationWindow.askForPredefinedFrontModuleType(project);
        if (generatorsInfo == null) return;

        // Unlike the other modules, file creation, build registration and the build script (driven
        // by the chosen set's getBower() value) all happen in one write command, without waiting
        // for indexing.
        WriteCommandAction.runWriteCommandAction(
                this.project,
                "Create new module files",
                null,
                () -> {
                    projectCreator.createFrontModule(project, studioProject);
                    manageModule(CubaModule.FRONT, true);
                    ProjectWriter.getInstance(project).setupFrontModuleBuildScript(generatorsInfo.getBower());
                },
                PsiFile.EMPTY_ARRAY);

        // The generator runs off the calling thread, on the default executor used by
        // thenAcceptAsync.
        GradleNodeRunner.getInstance(project).getGeneratorsAndTooling()
                .thenAcceptAsync(context -> {
                    PolymerToolingInfo toolingInfo = context.getToolingInfo();
                    GeneratorsInfo generators = context.getGeneratorsByName(generatorsInfo.getName());

                    // Missing tooling or a missing generator set only shows a notification; the
                    // lambda still returns normally, so the next stage reimports the project
                    // anyway.
                    if (toolingInfo == null || generators == null) {
                        CubaNotificationsManager.showNotification(
                                "Unable to generate front module files. Try to remove module and create it again.", project);
                        return;
                    }
                    // If the set has no generator named app, null is passed on to the runner.
                    GeneratorInfo generatorInfo = StreamEx.of(generators.getGenerators())
                            .findFirst(elem -> APP_GENERATOR.equalsIgnoreCase(elem.getName()))
                            .orElse(null);

                    FrontGeneratorRunner.getInstance(project).run(generatorsInfo.getName(), generatorInfo, toolingInfo, FrontDesignHelper.getFrontModulePath(project));
                })
                .thenAccept(aVoid -> {
                    refreshProject(callback);
                }).exceptionally((e) -> {
                    new ExceptionEvent(this, e, true, false).post(project);
                    return null;
                });
    }

    /**
     * Only the seven listed kinds are accepted; any other, such as WEB_THEMES, throws before
     * anything is deleted.
     */
    public void removeModule(CubaModule cubaModule) {
        if (cubaModule != CubaModule.CORE
                && cubaModule != CubaModule.WEB
                && cubaModule != CubaModule.WEB_TOOLKIT
                && cubaModule != CubaModule.GUI
                && cubaModule != CubaModule.PORTAL
                && cubaModule != CubaModule.DESKTOP
                && cubaModule != CubaModule.FRONT) {
            throw new IllegalArgumentException(
                    String.format("An unsupported CubaModule '%s' was passed to the ProjectModuleManager#removeModule", cubaModule.toString()));
        }

        // Deleting the directory and reversing the build-file edits share a single write command.
        WriteCommandAction.runWriteCommandAction(
                project,
                "Remove module",
                null,
                () -> {
                    removeModuleDir(cubaModule);
                    manageModule(cubaModule, false);

                    // Removing WEB also unregisters WEB_THEMES from the settings and build files
                    // if its module root exists, though its directory is not deleted here.
                    if (cubaModule == CubaModule.WEB) {
                        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
                        if (moduleManager.getModuleRoot(CubaModule.WEB_THEMES) != null) {
                            projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
                            projectWriter.addWebThemesToBuildGradle(false, true);
                        }
                    }
                }, PsiFile.EMPTY_ARRAY);

        // When the project uses the web toolkit, removing WEB chains into removing WEB_TOOLKIT,
        // which ends with its own reimport; otherwise the reimport starts now. Either way exactly
        // one reimport is started, with no callback.
        if (cubaModule == CubaModule.WEB && this.studioProject.isWebToolkit()) {
            removeModule(CubaModule.WEB_TOOLKIT);
        } else {
            refreshProject(null);
        }
    }

    /**
     * The settings entry is updated for every module first; the switch then applies edits specific
     * to each kind, and kinds with no case, such as WEB_THEMES, get only the settings change.
     * addModule chooses between adding and removing for each edit.
     */
    private void manageModule(CubaModule module, boolean addModule) {
        projectWriter.addModuleToSettingsGradle(module.getModuleName(), addModule);

        switch (module) {
            case CORE:
                projectWriter.addCoreModuleToBuildGradle(addModule);
                projectWriter.updatePersistenceFiles(addModule);
                break;

            case GUI:
                projectWriter.addGuiModuleToBuildGradle(addModule);
                projectWriter.updateWebScreensXml(addModule);
                break;

            case WEB_TOOLKIT:
                projectWriter.addWebToolkitModuleToBuildGradle(addModule);
                // For root package com.example.app the widget set becomes
                // com.example.app.web.toolkit.ui.AppWidgetSet; on removal null is written through
                // setPropertyForce.
                String widgetSetValue = addModule ? studioProject.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null;
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.widgetSet", widgetSetValue);

                projectWriter.updateWebModuleWebXml(addModule);
                break;

            case WEB:
                projectWriter.addWebModuleToBuildGradle(addModule);
                break;

            case FRONT:
                projectWriter.addFrontModuleToBuildGradle(addModule);
                break;

            case DESKTOP:
                projectWriter.addDesktopModuleToBuildGradle(addModule);
                // Data stores are written into the module properties only when the module is
                // added.
                if (addModule) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;

            case PORTAL:
                projectWriter.addPortalModuleToBuildGradle(addModule);
                if (addModule) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
        }
    }

    private void removeModuleDir(CubaModule cubaModule) {
        // Looks up <project path>/modules/<module name> within the project scope; a directory that
        // is not found is left alone.
        Path moduleRoot = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName());

        PsiDirectory moduleDir = searchHelper.findDirectory(
                moduleRoot.toString(),
                ProjectScope.getProjectScope(project));

        if (moduleDir != null) {
            try {
                // PSI deletion is tried first; if it throws IncorrectOperationException, the
                // directory is deleted straight from disk through its IO file.
                moduleDir.delete();
            } catch (IncorrectOperationException exception) {
                FileUtil.delete(VfsUtilCore.virtualToIoFile(moduleDir.getVirtualFile()));
            }
        }
    }

    private void refreshProject(@Nullable Runnable afterReimportAction) {
        // Deferred through invokeLater and run as a background async Gradle import; the action
        // runs only on success, and a failed import runs nothing.
        ExternalSystemUtil.invokeLater(project,
                () -> ExternalSystemUtil.refreshProjects(
                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .callback(new ExternalProjectRefreshCallback() {
                                    @Override
                                    public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
                                        if (afterReimportAction != null) {
                                            afterReimportAction.run();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String errorMessage, @Nullable String errorDetails) {
                                    }
                                })
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                .build())
        );
    }
}
