/*
 * Adds and removes project modules and keeps the Gradle settings and build files in step with the
 * module directories. For most modules, adding creates files through ProjectCreator in a write
 * command. Once indexing is done, manageModule updates the build files and a Gradle refresh is
 * scheduled. The front module instead asks the user for a generator set and creates its files with
 * indexing suspended. It then fetches generators and tooling asynchronously, runs the app
 * generator and refreshes. Removal deletes the module directory, reverts the build entries, also
 * removes the web toolkit module when the web module goes, and ends with one refresh.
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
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
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.IncorrectOperationException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class ProjectModuleManager {

    private static final Logger LOG = Logger.getInstance(ProjectModuleManager.class);

    /**
     * Name of the front generator to run. It is matched ignoring case.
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

    /**
     * Project-level service lookup, so each project gets its own manager.
     */
    public static ProjectModuleManager getInstance(Project project) {
        return ServiceManager.getService(project, ProjectModuleManager.class);
    }

    /**
     * postCreationCallback runs only after a successful Gradle refresh, and only on the non-front
     * path. For FRONT the callback is not used.
     */
    public void addModule(CubaModule module, @Nullable Runnable postCreationCallback) {
        if (module == CubaModule.FRONT) {
            addFrontModule();
        } else {
            BiConsumer<Project, StudioProject> creationMethod;
            // Maps the module to its ProjectCreator method. Any other value, for example
            // WEB_THEMES, throws before any file is written.
            switch (module) {
                case CORE:
                    creationMethod = projectCreator::createCoreModule;
                    break;
                case DESKTOP:
                    creationMethod = projectCreator::createDesktopClientModule;
                    break;
                case GUI:
                    creationMethod = projectCreator::createGuiModule;
                    break;
                case PORTAL:
                    creationMethod = projectCreator::createPortalModule;
                    break;
                case WEB:
                    creationMethod = projectCreator::createWebClientModule;
                    break;
                case WEB_TOOLKIT:
                    creationMethod = projectCreator::createWebToolkitModule;
                    break;
                default:
                    throw new IllegalArgumentException(String.format("An unsupported CubaModule '%s' was passed to the ProjectModuleManager#addModule", module.toString()));
            }

            // Files are created first. Build file updates are deferred until indexing finishes,
            // and the refresh comes after those updates.
            WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, ()
                    -> creationMethod.accept(project, studioProject));
            dumbService.runWhenSmart(() -> {
                WriteCommandAction.runWriteCommandAction(project, "Update CUBA project files", null, ()
                        -> manageModule(module, true));
                refreshProject(postCreationCallback);
            });
        }
    }

    private void addFrontModule() {
        // A null result means the user chose nothing, and no files are touched.
        GeneratorsInfo generators = FrontCreationWindow.askForPredefinedFrontModuleType(project);
        if (generators == null) {
            return;
        }

        // Module files, build entries and the front build script are written in one write command.
        // Indexing is suspended so the new files are not indexed one by one.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, ()
                -> dumbService.suspendIndexingAndRun("Front generation", () -> {
                    projectCreator.createFrontModule(project, studioProject);
                    manageModule(CubaModule.FRONT, true);
                    ProjectWriter.getInstance(project).setupFrontModuleBuildScript(generators.getBower());
                }));

        // Runs after the write command has been issued, on the default async executor of
        // CompletableFuture. The generators are looked up again by the chosen name in the fresh
        // Gradle result.
        GradleNodeRunner.getInstance(project).getGeneratorsAndTooling()
                .thenAcceptAsync(gradleResult -> {
                    PolymerToolingInfo toolingInfo = gradleResult.getToolingInfo();
                    GeneratorsInfo newModuleGenerators = gradleResult.getGeneratorsByName(generators.getName());
                    if (toolingInfo != null && newModuleGenerators != null) {
                        // Picks the first generator named "app", ignoring case. If none exists,
                        // null is passed on to the runner as is.
                        GeneratorInfo appGenerator = StreamEx.of(newModuleGenerators.getGenerators())
                                .findFirst(generator -> APP_GENERATOR.equalsIgnoreCase(generator.getName()))
                                .orElse(null);
                        dumbService.suspendIndexingAndRun("Front generation",
                                () -> FrontGeneratorRunner.getInstance(project)
                                        .run(generators.getName(), appGenerator, toolingInfo,
                                                FrontDesignHelper.getFrontModulePath(project)));
                    } else {
                        // Shown when tooling info or the named generator set is missing. The
                        // refresh below still runs afterwards.
                        CubaNotificationsManager.showNotification("Unable to generate front module files. Try to remove module and create it again.", project);
                    }

                }).thenAccept(t -> refreshProject(null))
                .exceptionally(t -> {
                    // Failures from fetching, generating or refreshing become an ExceptionEvent
                    // posted to the project, and the future completes with null.
                    new ExceptionEvent(this, t, true, false).post(project);
                    return null;
                });
    }

    public void removeModule(CubaModule module) {
        // Same module set as addModule plus FRONT. Anything else throws IllegalArgumentException
        // and changes nothing.
        if (module == CubaModule.CORE
                || module == CubaModule.DESKTOP
                || module == CubaModule.GUI
                || module == CubaModule.PORTAL
                || module == CubaModule.WEB
                || module == CubaModule.WEB_TOOLKIT
                || module == CubaModule.FRONT) {

            // Directory deletion and build-file cleanup share one write command, so they form one
            // undoable step.
            WriteCommandAction.runWriteCommandAction(project, "Remove module", null, () -> {
                removeModuleDir(module);
                manageModule(module, false);

                // When the web module goes and a web themes module root exists, the themes module
                // is also dropped from settings.gradle and from the build script.
                if (module == CubaModule.WEB
                        && CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.WEB_THEMES) != null) {
                    projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
                    projectWriter.addWebThemesToBuildGradle(false, true);
                }
            });

            // Removing WEB in a web-toolkit project also removes WEB_TOOLKIT by recursion. That
            // nested call does the refresh, so the refresh runs once either way.
            if (module == CubaModule.WEB && studioProject.isWebToolkit()) {
                removeModule(CubaModule.WEB_TOOLKIT);
            } else {
                refreshProject(null);
            }
        } else {
            throw new IllegalArgumentException(String.format("An unsupported CubaModule '%s' was passed to the ProjectModuleManager#removeModule", module.toString()));
        }
    }

    /**
     * Always adds or removes the module's settings.gradle entry, then applies the module-specific
     * build changes. For DESKTOP and PORTAL, data stores are written to module properties only
     * when adding.
     */
    private void manageModule(CubaModule module, boolean isAdding) {
        projectWriter.addModuleToSettingsGradle(module.getModuleName(), isAdding);
        switch (module) {
            case CORE:
                projectWriter.addCoreModuleToBuildGradle(isAdding);
                projectWriter.updatePersistenceFiles(isAdding);
                break;
            case DESKTOP:
                projectWriter.addDesktopModuleToBuildGradle(isAdding);
                if (isAdding) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case GUI:
                projectWriter.addGuiModuleToBuildGradle(isAdding);
                projectWriter.updateWebScreensXml(isAdding);
                break;
            case PORTAL:
                projectWriter.addPortalModuleToBuildGradle(isAdding);
                if (isAdding) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case WEB:
                projectWriter.addWebModuleToBuildGradle(isAdding);
                break;
            case WEB_TOOLKIT:
                projectWriter.addWebToolkitModuleToBuildGradle(isAdding);
                // When adding, the web widget set is set to the root package plus
                // ".web.toolkit.ui.AppWidgetSet", so root "com.demo" gives
                // "com.demo.web.toolkit.ui.AppWidgetSet". When removing, null is passed.
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.widgetSet",
                        isAdding ? studioProject.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null);
                projectWriter.updateWebModuleWebXml(isAdding);
                break;
            case FRONT:
                projectWriter.addFrontModuleToBuildGradle(isAdding);
                break;
            // Modules without a case here get only the settings.gradle change.
            default:
                break;
        }
    }

    private void removeModuleDir(CubaModule module) {
        // The module directory is expected at <project path>/modules/<module name>. If it is not
        // found in project scope, nothing is deleted.
        Path modulePath = Paths.get(studioProject.getPath(), "modules", module.getModuleName());
        PsiDirectory moduleDir = searchHelper.findDirectory(modulePath.toString(),
                ProjectScope.getProjectScope(project));
        if (moduleDir != null) {
            try {
                moduleDir.delete();
            } catch (IncorrectOperationException e) {
                File moduleDirFile = VfsUtilCore.virtualToIoFile(moduleDir.getVirtualFile());
                FileUtil.delete(moduleDirFile);
            }
        }
    }

    private void refreshProject(@Nullable Runnable postCreationCallback) {
        // Schedules a background Gradle import. The callback is run on the event dispatch thread
        // only after a successful refresh with a resolved project. A failure or a null project is
        // only logged, and the callback is not run.
        ExternalSystemUtil.invokeLater(project, () ->
                ExternalSystemUtil.refreshProjects(
                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .callback(new ExternalProjectRefreshCallback() {
                                    public void onSuccess(@Nullable final DataNode<ProjectData> externalProject) {
                                        if (externalProject == null) {
                                            LOG.error("External project was not resolved");
                                            return;
                                        }
                                        ApplicationManager.getApplication().invokeLater(() -> {
                                            if (postCreationCallback != null) {
                                                postCreationCallback.run();
                                            }
                                        });
                                    }

                                    public void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
                                        LOG.error("External project refresh failed:\n" + errorMessage + "\n" + errorDetails);
                                    }
                                })
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                .build()
                ));
    }

}
