/*
 * Adds and removes CUBA modules of an open project and keeps its Gradle and configuration files in
 * step. addModule picks a ProjectCreator method for the module and runs it in a write command,
 * then waits until indexing is done to update the build files through manageModule and re-import
 * the Gradle project. removeModule deletes the module directory and reverts the same files in a
 * single write command before re-importing. manageModule serves both paths, with its added flag
 * choosing between adding and removing entries.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.polymer.FrontModuleCreator;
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
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.IncorrectOperationException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

/**
 * Obtained as a project-level service through getInstance, with its collaborators passed in
 * through the constructor.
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
    private FrontModuleCreator frontModuleCreator;

    public ProjectModuleManager(Project project,
                                StudioProject studioProject,
                                ProjectWriter projectWriter,
                                ProjectCreator projectCreator,
                                SearchHelper searchHelper,
                                DataStoreManager dataStoreManager,
                                AppPropertiesFacade appPropertiesFacade,
                                DumbService dumbService,
                                FrontModuleCreator frontModuleCreator) {
        this.project = project;
        this.studioProject = studioProject;
        this.projectWriter = projectWriter;
        this.projectCreator = projectCreator;
        this.searchHelper = searchHelper;
        this.dataStoreManager = dataStoreManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.dumbService = dumbService;
        this.frontModuleCreator = frontModuleCreator;
    }

    public static ProjectModuleManager getInstance(com.intellij.openapi.project.Project project) {
        return ServiceManager.getService(project, ProjectModuleManager.class);
    }

    @SuppressWarnings("Duplicates")
    public void addModule(final CubaModule module, @Nullable Runnable callback) {
        BiConsumer<com.intellij.openapi.project.Project, StudioProject> action;
        switch (module) {
            case CORE:
                action = projectCreator::createCoreModule;
                break;
            case DESKTOP:
                action = projectCreator::createDesktopClientModule;
                break;
            case GUI:
                action = projectCreator::createGuiModule;
                break;
            case PORTAL:
                action = projectCreator::createPortalModule;
                break;
            case WEB:
                action = projectCreator::createWebClientModule;
                break;
            case WEB_TOOLKIT:
                action = projectCreator::createWebToolkitModule;
                break;
            case FRONT:
                action = projectCreator::createFrontModule;
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "An unsupported CubaModule '%s' was passed to the ProjectModuleManager#addModule",
                        module.toString()));
        }

        // Module files are created at once in their own write command, before the build-file
        // updates below.
        WriteCommandAction.runWriteCommandAction(project, "Create new module files", null, () -> action.accept(project, studioProject));

        // The build-file updates and the refresh are deferred until the IDE leaves dumb mode, so
        // they run only after indexing is complete.
        dumbService.runWhenSmart(() -> {
            WriteCommandAction.runWriteCommandAction(project, "Update CUBA project files", null, () -> manageModule(module, true));

            // For FRONT the callback goes to frontModuleCreator.prepare and the refresh gets none;
            // for every other module the callback runs only once the Gradle import succeeds.
            if (module == CubaModule.FRONT) {
                frontModuleCreator.prepare(callback);
                refreshProject(null);
            } else {
                refreshProject(callback);
            }
        });
    }

    @SuppressWarnings("Duplicates")
    public void removeModule(CubaModule module) {
        // Accepts the same seven modules as addModule and rejects any other before touching files.
        if (module != CubaModule.CORE && module != CubaModule.DESKTOP && module != CubaModule.GUI &&
                module != CubaModule.PORTAL && module != CubaModule.WEB && module != CubaModule.WEB_TOOLKIT &&
                module != CubaModule.FRONT) {
            throw new IllegalArgumentException(String.format(
                    "An unsupported CubaModule '%s' was passed to the ProjectModuleManager#removeModule",
                    module.toString()));
        }

        // Directory deletion and the build-file reversal run as one write command, so either both
        // are recorded together or neither is.
        WriteCommandAction.runWriteCommandAction(project, "Remove module", null, () -> {
            removeModuleDir(module);
            manageModule(module, false);

            // When WEB is removed and a web themes module root exists, the themes entries are also
            // taken out of settings.gradle and build.gradle.
            if (module == CubaModule.WEB && CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.WEB_THEMES) != null) {
                projectWriter.addModuleToSettingsGradle(CubaModule.WEB_THEMES.getModuleName(), false);
                projectWriter.addWebThemesToBuildGradle(false, true);
            }
        });
        // Removing WEB from a web-toolkit project recurses to remove WEB_TOOLKIT, and that inner
        // call performs the only refresh, so the project is re-imported once rather than twice.
        if (module == CubaModule.WEB && studioProject.isWebToolkit()) {
            removeModule(CubaModule.WEB_TOOLKIT);
        } else {
            refreshProject(null);
        }
    }

    private void manageModule(CubaModule module, boolean added) {
        // Every module starts with the settings.gradle update, with added passed through
        // unchanged.
        projectWriter.addModuleToSettingsGradle(module.getModuleName(), added);

        switch (module) {
            case CORE:
                projectWriter.addCoreModuleToBuildGradle(added);
                projectWriter.updatePersistenceFiles(added);
                break;
            case DESKTOP:
                projectWriter.addDesktopModuleToBuildGradle(added);
                // Data store entries for DESKTOP and PORTAL are written only when the module is
                // added; removal leaves the module properties untouched.
                if (added) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case GUI:
                projectWriter.addGuiModuleToBuildGradle(added);
                projectWriter.updateWebScreensXml(added);
                break;
            case PORTAL:
                projectWriter.addPortalModuleToBuildGradle(added);
                if (added) {
                    dataStoreManager.addDataStoresToModulePropertiesFile(module);
                }
                break;
            case WEB:
                projectWriter.addWebModuleToBuildGradle(added);
                break;
            case WEB_TOOLKIT:
                projectWriter.addWebToolkitModuleToBuildGradle(added);
                // On add the web widgetSet property becomes the root package plus
                // ".web.toolkit.ui.AppWidgetSet", so root package com.demo gives
                // com.demo.web.toolkit.ui.AppWidgetSet; on removal it is set to null.
                appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.widgetSet",
                        added ? studioProject.getRootPackage() + ".web.toolkit.ui.AppWidgetSet" : null);
                projectWriter.updateWebModuleWebXml(added);
                break;
            // There is no default branch, so any other module gets only the settings.gradle update
            // above.
            case FRONT:
                projectWriter.addFrontModuleToBuildGradle(added);
                break;
        }
    }

    private void removeModuleDir(CubaModule module) {
        // The directory looked up is the project path followed by modules and the module name,
        // searched in project scope; nothing happens when it is not found.
        Path modulePath = Paths.get(studioProject.getPath(), "modules", module.getModuleName());
        PsiDirectory moduleDir = searchHelper.findDirectory(modulePath.toString(),
                ProjectScope.getProjectScope(project));
        if (moduleDir != null) {
            try {
                moduleDir.delete();
            } catch (IncorrectOperationException e) {
                // If the PSI deletion throws IncorrectOperationException, the directory is deleted
                // straight from disk through its java.io file instead.
                FileUtil.delete(VfsUtilCore.virtualToIoFile(moduleDir.getVirtualFile()));
            }
        }
    }

    // Re-imports the Gradle project in the background, then runs the callback
    private void refreshProject(@Nullable Runnable callback) {
        // invokeLater defers the refresh, so it starts after the current write command has
        // finished and runs asynchronously in the background.
        ExternalSystemUtil.invokeLater(project, () ->
                ExternalSystemUtil.refreshProjects(
                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .callback(new ExternalProjectRefreshCallback() {
                                    @Override
                                    public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
                                        // The callback runs only on a successful import; onFailure
                                        // does nothing, so after a failed import the callback
                                        // never runs.
                                        if (callback != null) {
                                            callback.run();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String errorMessage, @Nullable String errorDetails) {
                                    }
                                })
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                                .build()));
    }
}
