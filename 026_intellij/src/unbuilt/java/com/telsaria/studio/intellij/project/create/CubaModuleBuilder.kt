/*
 * Drives the new-project wizard for this module type. Every step it creates writes into one shared
 * ProjectCreationInfo: DbPropertiesStep, MainSettingsStep and the cached CubaSettingsStep. On
 * commit, a write action generates the project files from that info and registers its JDK. A
 * runnable deferred until the project has opened then links and imports the Gradle build, stores
 * the language settings, opens build.gradle, creates the extra locale message files and shows the
 * welcome screen.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.backend.pm.ProjectCreator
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
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.ProjectJdkTable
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
     * This one instance is passed to every wizard step, and commit reads whatever the steps wrote
     * into it.
     */
    private val projectCreationInfo = ProjectCreationInfo()
    /**
     * Created once and reused, so repeated calls to modifySettingsStep keep the same step and its
     * custom-name flag.
     */
    private var cubaSettingsStep: CubaSettingsStep? = null

    override fun getModuleType(): ModuleType<*> {
        return CubaModuleType.instance
    }

    override fun createWizardSteps(wizardContext: WizardContext,
                                   modulesProvider: ModulesProvider): Array<ModuleWizardStep> {
        return arrayOf(DbPropertiesStep(projectCreationInfo))
    }

    override fun getCustomOptionsStep(context: WizardContext, parentDisposable: Disposable): ModuleWizardStep? {
        return MainSettingsStep(context, projectCreationInfo)
    }

    override fun modifySettingsStep(settingsStep: SettingsStep): ModuleWizardStep? {
        if (cubaSettingsStep == null) {
            cubaSettingsStep = CubaSettingsStep(projectCreationInfo)
        }
        return cubaSettingsStep!!.apply {
            updateModuleNameField(settingsStep)
        }
    }

    override fun commit(project: Project, model: ModifiableModuleModel?, modulesProvider: ModulesProvider?): List<com.intellij.openapi.module.Module>? {
        val list = super.commit(project, model, modulesProvider)

        // The name and path are taken from the created project, overwriting any values the steps
        // stored, before ProjectCreator uses them.
        projectCreationInfo.name = project.name
        projectCreationInfo.path = project.basePath!!

        // Generating files and changing the JDK table both need a write action. The JDK is added
        // only when no SDK of the same type has the same home path, so creating a second project
        // with the same JDK does not register it again.
        ApplicationManager.getApplication().runWriteAction {
            ProjectCreator.getInstance().createProject(projectCreationInfo)
            val instance = ProjectJdkTable.getInstance()
            val projectJdk = projectCreationInfo.projectJdk
            val sdksOfType = instance.getSdksOfType(projectJdk.sdkType)
            if (sdksOfType.none { it.homePath == projectJdk.homePath }) {
                instance.addJdk(projectJdk)
            }
        }

        // auto link cuba project
        project.putUserData<Boolean>(ExternalSystemDataKeys.NEWLY_IMPORTED_PROJECT, true)
        // These settings ask Gradle to resolve modules per source set and to use the default
        // wrapper distribution; the project path is filled in later, inside the runnable.
        val settings = GradleProjectSettings()
        settings.isResolveModulePerSourceSet = true
        settings.distributionType = DistributionType.DEFAULT_WRAPPED
        val runnable = Runnable {
            // The runnable runs after a delay, so the project may already be closed; in that case
            // nothing is linked or imported.
            if (project.isDisposed) {
                return@Runnable
            }
            settings.externalProjectPath = projectCreationInfo.path

            ExternalSystemApiUtil.getSettings(project, GradleConstants.SYSTEM_ID)
                    .linkProject(settings)

            val refreshCallback = object : ExternalProjectRefreshCallback {
                // A null result means the refresh produced no project data, so nothing is
                // imported.
                override fun onSuccess(externalProject: DataNode<ProjectData>?) {
                    if (externalProject == null) {
                        return
                    }
                    ProjectDataManager.getInstance().importData(externalProject, project, false)
                }
            }

            // Because the refresh runs synchronously under modal progress, the Studio settings,
            // the editor and the locale files below are handled after the Gradle import returns.
            ExternalSystemUtil.refreshProject(project, GradleConstants.SYSTEM_ID, settings.getExternalProjectPath(),
                    refreshCallback,
                    false,
                    ProgressExecutionMode.MODAL_SYNC,
                    true)

            // Groovy support is always turned off, while Kotlin support follows the user's choice
            // in the wizard.
            StudioProject.getInstance(project).apply {
                groovySupport = false
                kotlinSupport = projectCreationInfo.isKotlinSupport
            }

            // The scaffolding language is changed only when Kotlin is chosen; otherwise the stored
            // state keeps its current value.
            if (projectCreationInfo.isKotlinSupport) {
                PluginProjectConfig.getInstance(project).state.scaffoldingLanguage =
                        ProjectState.ScaffoldingLanguage.Kotlin
            }

            // open build.gradle file
            val refreshedFileByPath = LocalFileSystem.getInstance().refreshAndFindFileByPath(
                    projectCreationInfo.path + "/build.gradle")
            // The file lookup refreshes the virtual file system first, because the file was just
            // generated on disk; if build.gradle still cannot be found, nothing is opened.
            if (refreshedFileByPath != null) {
                PsiManager.getInstance(project).findFile(refreshedFileByPath)?.let {
                    EditorHelper.openInEditor(it)
                }
            }

            createLocalesBundles()

            WelcomeScreenFile.getInstance(project).showWelcomeScreen()
        }

        // Waiting until the project has opened and then queuing the runnable non-modally ensures
        // that Gradle linking starts only once the project window exists.
        StartupManager.getInstance(project).runAfterOpened {
            ExternalSystemUtil.invokeLater(project, ModalityState.NON_MODAL, runnable)
        }

        // Unlike the Gradle work, the default run configuration is created immediately during
        // commit, and only when one does not already exist.
        CubaRunConfigurationType.createDefaultConfigurationForProjectIfNotExists(project)

        return list
    }

    override fun createProject(name: String, path: String): Project? {
        // The project created by the base class is passed through the external-system manager's
        // setup before the wizard gets it.
        return ExternalProjectsManagerImpl.setupCreatedProject(super.createProject(name, path))
    }

    override fun getWeight(): Int {
        val companyName = ApplicationInfo.getInstance().companyName
        // Ranks this builder with CUBA_WEIGHT only when the IDE vendor name contains "Telsaria";
        // otherwise it gets 0.
        return if (companyName.contains("Telsaria")) CUBA_WEIGHT else 0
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
     * Creates an empty messages_<name>.properties file under modules/web/src/<rootPath>/web for
     * every locale except the first. For example, locales en, ru and de yield
     * messages_ru.properties and messages_de.properties. If the directory is missing, only a
     * warning is logged. An existing file is found rather than replaced, and an IOException for
     * one locale is logged while the loop moves on to the next.
     */
    private fun createLocalesBundles() {
        ApplicationManager.getApplication().runWriteAction {
            val path = projectCreationInfo.path
            val pathFile = Paths.get(path, "modules/web/src", projectCreationInfo.rootPath, "web")
            val messagePackRoot = VfsUtil.findFile(pathFile, true)
            if (messagePackRoot == null) {
                log.warn("Failed to find main message pack dir: $pathFile")
                return@runWriteAction
            }

            for ((index, locale) in projectCreationInfo.locales.withIndex()) {
                if (index == 0) {
                    continue
                }
                // Only the first component of each locale entry, its name, is used to build the
                // file name.
                val (name, _) = locale
                try {
                    messagePackRoot.findOrCreateChildData(this, "messages_" + name + ".properties")
                } catch (e: IOException) {
                    log.warn("Failed to create message pack for '$name' locale")
                }
            }
        }
    }

    companion object {
        private val log = Logger.getInstance(CubaModuleBuilder::class.java)
        /**
         * This is the weight getWeight returns when the vendor check passes.
         */
        const val CUBA_WEIGHT = 120
    }
}
