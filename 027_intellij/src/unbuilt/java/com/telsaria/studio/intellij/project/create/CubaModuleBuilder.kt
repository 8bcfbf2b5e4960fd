/*
 * Adds a CUBA entry to the IDE's new-project wizard, with one ProjectCreationInfo passed to every
 * wizard step it creates and later handed to ProjectCreator during commit. After generating the
 * files, commit configures Gradle settings and registers a post-startup activity. Once the project
 * has started, that activity links and imports the Gradle project, records the language choices,
 * opens build.gradle, creates locale bundles and shows the welcome screen.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.backend.pm.ProjectCreator
import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationType
import com.telsaria.studio.intellij.welcome.WelcomeScreenFile
import com.intellij.ide.util.EditorHelper
import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemDataKeys
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.module.ModifiableModuleModel
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.ModulesProvider
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import java.io.IOException
import java.nio.file.Paths
import org.jetbrains.plugins.gradle.settings.DistributionType
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings
import org.jetbrains.plugins.gradle.util.GradleConstants

class CubaModuleBuilder : ModuleBuilder() {

    /**
     * A single instance is shared by every step this builder creates and is read by commit and
     * createLocalesBundles, so values held here reach project generation.
     */
    private val projectCreationInfo = ProjectCreationInfo()
    /**
     * Created on the first modifySettingsStep call and reused afterwards, so repeated calls return
     * the same step object.
     */
    private lateinit var cubaSettingsStep: CubaSettingsStep

    override fun getModuleType(): ModuleType<*> {
        return CubaModuleType.getInstance()
    }

    override fun createWizardSteps(wizardContext: WizardContext, modulesProvider: ModulesProvider): Array<ModuleWizardStep> {
        return arrayOf(DbPropertiesStep(projectCreationInfo))
    }

    override fun getCustomOptionsStep(context: WizardContext, parentDisposable: Disposable): ModuleWizardStep? {
        return MainSettingsStep(context, projectCreationInfo)
    }

    override fun modifySettingsStep(settingsStep: SettingsStep): ModuleWizardStep? {
        if (!::cubaSettingsStep.isInitialized) {
            cubaSettingsStep = CubaSettingsStep(projectCreationInfo)
        }

        // Refreshes the module name field of the given settings step on every call, including
        // calls after the step was created.
        cubaSettingsStep.updateModuleNameField(settingsStep)
        return cubaSettingsStep
    }

    override fun commit(project: Project, model: ModifiableModuleModel?, modulesProvider: ModulesProvider?): List<Module>? {
        // The base builder creates the modules first, and this list is returned unchanged at the
        // end.
        val list = super.commit(project, model, modulesProvider)
        // Name and path come from the created project and replace any earlier values; basePath is
        // asserted non-null and throws if it is absent.
        projectCreationInfo.name = project.name
        projectCreationInfo.path = project.basePath!!

        // runWriteAction blocks until generation finishes, so the files are on disk before the
        // Gradle work is scheduled.
        ApplicationManager.getApplication().runWriteAction {
            ProjectCreator.getInstance().createProject(projectCreationInfo)
        }

        project.putUserData(ExternalSystemDataKeys.NEWLY_IMPORTED_PROJECT, true)
        val gradleProjectSettings = GradleProjectSettings();
        (gradleProjectSettings as GradleProjectSettings).setResolveModulePerSourceSet(true);

        // auto-import is configured here only for IDE versions before 2020.1
        if (!Studio.isIdea_2020_1_plus()) {
            (gradleProjectSettings as GradleProjectSettings).setUseAutoImport(true);
        }

        (gradleProjectSettings as GradleProjectSettings).setDistributionType(DistributionType.DEFAULT_WRAPPED)

        // Returns early if the project was disposed before this ran, because every step below
        // needs a live project.
        val runnable1 = Runnable {
            if (project.isDisposed)
                return@Runnable
            (gradleProjectSettings as GradleProjectSettings).setExternalProjectPath(projectCreationInfo.path)
            val settings = ExternalSystemApiUtil.getSettings(project, GradleConstants.SYSTEM_ID)
            settings.linkProject(gradleProjectSettings)

            // Imports the refreshed Gradle model into the project; a null model is ignored and
            // nothing is imported.
            val callback: ExternalProjectRefreshCallback = object : ExternalProjectRefreshCallback {
                override fun onSuccess(externalProject: DataNode<ProjectData>?) {
                    if (externalProject == null) {
                        return
                    }
                    ProjectDataManager.getInstance().importData(externalProject, project, false)
                }
            }

            // MODAL_SYNC runs the refresh synchronously under modal progress, so the language
            // flags, editor and locale steps below follow its completion.
            ExternalSystemUtil.refreshProject(project, GradleConstants.SYSTEM_ID,
                    (gradleProjectSettings as GradleProjectSettings).getExternalProjectPath(),
                    callback,
                    false,
                    ProgressExecutionMode.MODAL_SYNC,
                    true)

            val studioProject = StudioProject.getInstance(project)
            studioProject.isGroovySupport = projectCreationInfo.isGroovySupport()
            studioProject.isKotlinSupport = projectCreationInfo.isKotlinSupport()

            // Only Kotlin support changes the scaffolding language; otherwise the configured value
            // is left as it was.
            if (projectCreationInfo.isKotlinSupport()) {
                val pluginProjectConfig = PluginProjectConfig.getInstance(project)
                pluginProjectConfig.state.scaffoldingLanguage = ProjectState.ScaffoldingLanguage.Kotlin
            }

            // The refreshing lookup makes the newly generated build.gradle visible to the VFS; if
            // either the file or its PSI file is missing, no editor opens.
            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath("${projectCreationInfo.path}/build.gradle")
            if (file != null) {
                val psiFile = PsiManager.getInstance(project).findFile(file)
                if (psiFile != null) {
                    EditorHelper.openInEditor(psiFile)
                }
            }

            createLocalesBundles()

            WelcomeScreenFile.showWelcomeScreen(project)
        };

        // After startup, runnable1 is queued through ExternalSystemUtil.invokeLater with NON_MODAL
        // modality rather than run inside the startup activity itself.
        val postActivity = Runnable {
            ExternalSystemUtil.invokeLater(project, ModalityState.NON_MODAL, runnable1)
        };
        StartupManager.getInstance(project).registerPostStartupActivity(postActivity)

        // Runs immediately during commit, before the deferred Gradle import has happened.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project);

        return list
    }

    override fun createProject(name: String, path: String): Project? {
        val project = super.createProject(name, path)
        // The freshly created project goes through
        // ExternalProjectsManagerImpl.setupCreatedProject, and its result is what the wizard
        // receives.
        return ExternalProjectsManagerImpl.setupCreatedProject(project)
    }

    /**
     * Weight orders this builder in the wizard: 120 when the IDE company name contains "Telsaria",
     * otherwise 0.
     */
    override fun getWeight(): Int {
        val instance = ApplicationInfo.getInstance()
        val companyName = instance.companyName
        // contains is case-sensitive, so a company name of "telsaria" yields 0.
        return if (companyName.contains("Telsaria")) {
            CUBA_WEIGHT
        } else {
            0
        }
    }

    override fun getParentGroup(): String {
        return "Java"
    }

    override fun getPresentableName(): String {
        return PmResourceBundle.message("CubaModuleBuilder.presentableName")
    }

    override fun getDescription(): String {
        return PmResourceBundle.message("CubaModuleBuilder.description")
    }

    /**
     * Creates an empty messages_<iso>.properties file in modules/web/src/<rootPath>/web for each
     * locale after the first one; with locales en then ru, only messages_ru.properties is made.
     * Existing files are found, not recreated.
     */
    protected fun createLocalesBundles() {
        ApplicationManager.getApplication().runWriteAction {
            val path = Paths.get(projectCreationInfo.path, "modules/web/src", projectCreationInfo.rootPath
                    , "web")
            // Refreshing lookup picks up the directory just generated on disk; if it is still
            // missing, only a warning is logged and no bundles are created.
            val file = VfsUtil.findFile(path, true)
            if (file != null) {
                projectCreationInfo.locales.withIndex().forEach { (index, locale) ->
                    val (iso) = locale
                    //skip base locale bundle as it already exists
                    if (index == 0) {
                        return@forEach
                    }
                    try {
                        file.findOrCreateChildData(this, "messages_$iso.properties")
                    } catch (e: IOException) {
                        log.warn("Failed to create message pack for '$iso' locale")
                    }
                }
            } else {
                log.warn("Failed to find main message pack dir: $path")
            }
        }
    }

    companion object {
        /**
         * Weight returned by getWeight when the IDE company name contains Telsaria.
         */
        const val CUBA_WEIGHT = 120
        private val log = Logger.getInstance(CubaModuleBuilder::class.java)
    }

}
