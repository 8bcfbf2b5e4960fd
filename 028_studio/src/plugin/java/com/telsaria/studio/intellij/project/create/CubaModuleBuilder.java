/*
 * Builder behind the new-project wizard entry, which creates a project from values gathered in one
 * shared ProjectCreationInfo. createWizardSteps stores the wizard context, and modifySettingsStep
 * builds the settings step from that context. getAdditionalFields and the module type depend on
 * that step existing. The custom options step edits the same creation info. commit first generates
 * the project files. It then registers an action that runs after startup, which links and
 * refreshes the Gradle project, imports the result, opens build.gradle and shows the welcome
 * screen.
 */
package com.telsaria.studio.intellij.project.create;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectCreationInfo;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType;
import com.telsaria.studio.intellij.ui.PlatformVersionSelector;
import com.telsaria.studio.intellij.welcome.WelcomeScreenFile;
import com.intellij.ide.projectWizard.ProjectSettingsStep;
import com.intellij.ide.util.EditorHelper;
import com.intellij.ide.util.projectWizard.EmptyModuleBuilder;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.ide.util.projectWizard.WizardInputField;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalSystemDataKeys;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.module.ModifiableModuleModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.DistributionType;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class CubaModuleBuilder extends EmptyModuleBuilder {

    /**
     * Weight that ranks this builder in the wizard, applied only inside Studio.
     */
    public static final int CUBA_WEIGHT = 120;

    /**
     * Shared by the settings step, the repository step and ProjectCreator, so the steps must fill
     * it before commit reads it.
     */
    private ProjectCreationInfo projectCreationInfo = new ProjectCreationInfo();

    /**
     * Set in createWizardSteps; later read by modifySettingsStep and by the post-startup action
     * for the project directory.
     */
    private WizardContext wizardContext;

    /**
     * Null until modifySettingsStep first runs, so getAdditionalFields and getCubaSettingsStep
     * depend on that call coming first.
     */
    private CubaSettingsModuleWizardStep cubaSettingsStep;

    @Override
    public boolean isOpenProjectSettingsAfter() {
        return false;
    }

    @Nullable
    @Override
    public Project createProject(String name, String path) {
        // The project made by the superclass is passed through the external projects manager's
        // setup, and its result is returned in place of the project.
        Project project = super.createProject(name, path);
        return ExternalProjectsManagerImpl.setupCreatedProject(project);
    }


    @Override
    public List<Module> commit(@NotNull Project project, ModifiableModuleModel model, ModulesProvider modulesProvider) {
        ProjectCreator projectCreator = ProjectCreator.getInstance();

        // Project files are generated inside a write action, before the module model is committed.
        ApplicationManager.getApplication().runWriteAction(() ->
            projectCreator.createProject(projectCreationInfo)
        );

        // Marks the project as newly imported for external-system code.
        project.putUserData(ExternalSystemDataKeys.NEWLY_IMPORTED_PROJECT, Boolean.TRUE);

        // Gradle settings: one module per source set, auto-import on, and the default wrapper
        // distribution. The path is filled in later.
        GradleProjectSettings projectSettings = new GradleProjectSettings();
        projectSettings.setResolveModulePerSourceSet(true);
        projectSettings.setUseAutoImport(true);
        projectSettings.setDistributionType(DistributionType.DEFAULT_WRAPPED);

        // The action runs only after startup, so the project may already be disposed by then; in
        // that case it does nothing.
        Runnable action = () -> {
            if (project.isDisposed()) {
                return;
            }

            projectSettings.setExternalProjectPath(wizardContext.getProjectFileDirectory());
            ExternalSystemApiUtil.getSettings(project, GradleConstants.SYSTEM_ID).linkProject(projectSettings);
            // In MODAL_SYNC mode the refresh completes before the call returns, so build.gradle is
            // opened only after the import callback has run.
            ExternalSystemUtil.refreshProject(project,
                    GradleConstants.SYSTEM_ID,
                    projectSettings.getExternalProjectPath(),
                    createFinalImportCallback(project),
                    false,
                    ProgressExecutionMode.MODAL_SYNC,
                    true);

            // The refresh forces the virtual file system to see the newly written script. Only the
            // Groovy build.gradle is opened, and a missing file or PSI is skipped.
            VirtualFile buildGradleFile = LocalFileSystem.getInstance()
                    .refreshAndFindFileByPath(wizardContext.getProjectFileDirectory() + "/build.gradle");
            if (buildGradleFile != null) {
                PsiFile buildGradleFilePsi = PsiManager.getInstance(project).findFile(buildGradleFile);
                if (buildGradleFilePsi != null) {
                    EditorHelper.openInEditor(buildGradleFilePsi);
                }
            }

            WelcomeScreenFile.showWelcomeScreen(project);
        };

        // After startup the action is posted to the UI thread with non-modal modality rather than
        // run directly.
        StartupManager.getInstance(project).registerPostStartupActivity(() ->
                ExternalSystemUtil.invokeLater(project, ModalityState.NON_MODAL, action));

        // Creates the default run configuration for the project unless one already exists.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);

        return super.commit(project, model, modulesProvider);
    }

    /**
     * Callback for the Gradle refresh: a resolved project node is imported into the project, and a
     * null node leaves it unchanged.
     */
    private ExternalProjectRefreshCallback createFinalImportCallback(@NotNull Project project) {
        return new ExternalProjectRefreshCallback() {
            @Override
            public void onSuccess(@Nullable final DataNode<ProjectData> externalProject) {
                if (externalProject == null) {
                    return;
                }
                ProjectDataManager.getInstance().importData(externalProject, project, false);
            }

            @Override
            public void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {

            }
        };
    }

    @Override
    public ModuleWizardStep[] createWizardSteps(@NotNull WizardContext wizardContext,
                                                @NotNull ModulesProvider modulesProvider) {
        // Adds no steps of its own; the settings step and the custom options step carry all the
        // input.
        this.wizardContext = wizardContext;

        return ModuleWizardStep.EMPTY_ARRAY;
    }

    @Nullable
    @Override
    public ModuleWizardStep modifySettingsStep(@NotNull SettingsStep settingsStep) {
        // The cast expects the wizard to pass its ProjectSettingsStep here.
        if (cubaSettingsStep == null) {
            //Construct step only once
            cubaSettingsStep = new CubaSettingsModuleWizardStep(wizardContext, projectCreationInfo,
                    (ProjectSettingsStep) settingsStep);
        }
        // The platform version list is refilled on each call from the chosen repositories and the
        // selected base project group, so repository changes made in the other step show up.
        PlatformVersionSelector platformVersionSelector = cubaSettingsStep.getPlatformVersionField().getComponent();

        platformVersionSelector.updatePlatformVersionField(projectCreationInfo.getRepositories(),
                platformVersionSelector.getSelectedBaseProjectGroup());

        return super.modifySettingsStep(settingsStep);
    }

    @NotNull
    @Override
    protected List<WizardInputField> getAdditionalFields() {
        // Namespace, root package and platform version fields, all taken from the shared settings
        // step.
        List<WizardInputField> fieldList = Arrays.asList(
                cubaSettingsStep.getNamespaceField(),
                cubaSettingsStep.getRootPackageField(),
                cubaSettingsStep.getPlatformVersionField());

        return fieldList;
    }

    @Nullable
    @Override
    public ModuleWizardStep getCustomOptionsStep(WizardContext context, Disposable parentDisposable) {
        // A new repository step is created on each call, and each one edits the same creation info
        // as the settings step.
        return new RepositorySelectionWizardStep(context, projectCreationInfo);
    }


    @Override
    public ModuleType getModuleType() {
        return CubaModuleType.CUBA;
    }

    @Override
    public Icon getNodeIcon() {
        return CubaIcons.Cuba;
    }

    @Nullable
    @Override
    public String getBuilderId() {
        return "CUBA builder";
    }

    @Override
    public boolean isTemplateBased() {
        return false;
    }


    @Override
    public String getDescription() {
        return PmResourceBundle.message("CubaModuleBuilder.description");
    }

    @Override
    public String getPresentableName() {
        return PmResourceBundle.message("CubaModuleBuilder.presentableName");
    }

    @Override
    public int getWeight() {
        // The builder gets weight 120 only when the IDE's company name contains the checked
        // string; any other IDE gets 0. (1.4.32's ApplicationInfo has no getInstance: Studio reads
        // the company from the host's application info.)
        return Studio.isCubaStudio() ? CUBA_WEIGHT : 0;
    }

    /**
     * Returns null until modifySettingsStep has built the step; CubaModuleType hands this step to
     * the wizard.
     */
    public CubaSettingsModuleWizardStep getCubaSettingsStep() {
        return cubaSettingsStep;
    }
}
