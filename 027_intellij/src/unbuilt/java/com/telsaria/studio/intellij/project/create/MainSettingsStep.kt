/*
 * Builds the main settings page of a new-project wizard and copies what the user enters into the
 * shared ProjectCreationInfo. The namespace and root package fields keep each other in step
 * through two document listeners, and runAutoModification's flag stops one programmatic edit from
 * setting off the other listener. Picking repositories refills the platform versions and then the
 * JDK choice, and a platform version change updates the languages panel. The wizard calls
 * updateStep when the page is shown, validate before leaving it and updateDataModel to store the
 * values. Any failed check throws ConfigurationException.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.StudioRegex
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.backend.pm.ProjectCreator
import com.telsaria.studio.intellij.ui.LocalesTextFieldWithEditButton
import com.telsaria.studio.intellij.ui.PlatformVersionSelector
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.pm.RepositoriesListener
import com.telsaria.studio.intellij.ui.pm.RepositoriesSelector
import com.intellij.CommonBundle
import com.intellij.ide.IdeBundle
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.ProjectWizardUtil
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.ProjectBundle
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ui.configuration.JdkComboBox
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Condition
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class MainSettingsStep(private val wizardContext: WizardContext,
                       private val projectCreationInfo: ProjectCreationInfo) : ModuleWizardStep() {

    /**
     * Column index 1, the field column, gets grow priority 200, so spare width goes to the inputs
     * rather than to the labels.
     */
    internal val mainPanel = JBPanel<JBPanel<*>>(StudioMigLayout(LC().insets("0px"),
            AC().growPrio(200, 1)))

    /**
     * Starts from the first name based on "untitled" that has no file yet in the wizard's project
     * directory, passed through the same namespace transform that the root package listener uses.
     */
    internal val projectNamespaceField =
            JBTextField(ProjectCreator.transformProjectNamespace(
                    ProjectWizardUtil.findNonExistingFileName(
                            wizardContext.projectFileDirectory, "untitled", ""))
            )
    /**
     * The seeded root package ends in the namespace, so rootPackageAutoModificationIsEnabled holds
     * from the start and the two fields stay linked until the user breaks the match.
     */
    internal val rootPackageField = JBTextField("com.company." + projectNamespaceField.text)

    private val modulePrefixField = JBTextField(projectCreationInfo.modulePrefix)

    /**
     * Set only inside createSdkPanel, which init calls while building the layout; validate,
     * updateDataModel and updateSdkVersion read it without a null check.
     */
    private lateinit var jdkChooser: JdkComboBox

    private val repositorySelection = RepositoriesSelector(wizardContext.project, projectCreationInfo.repositories, false)
    /**
     * Each item change in the version selector passes the newly selected base project group to the
     * languages panel.
     */
    internal val platformVersionsSelector = PlatformVersionSelector(wizardContext.project).apply {
        this.addItemListener {
            additionalLanguagesPanel.update(selectedBaseProjectGroup)
        }
    }
    internal val additionalLanguagesPanel = LanguagesPanel()
    private val localesField: LocalesTextFieldWithEditButton = LocalesTextFieldWithEditButton(projectCreationInfo)

    /**
     * Makes updateStep skip the first root package reset, so the value seeded at construction
     * stays on the first visit.
     */
    private var isFirstStepUpdate: Boolean = true
    /**
     * True only while runAutoModification runs its block; both listeners ignore events while it is
     * set.
     */
    internal var autoModificationInProgress = false
    /**
     * Cleared for good by the first edit of the namespace that the user makes. After that, root
     * package edits no longer rewrite the namespace, though namespace edits can still rewrite the
     * root package.
     */
    internal var autoModificationIsEnabled = true

    init {
        projectNamespaceField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
            override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
            // Setting a text field's text usually fires a remove event and then an insert event,
            // so this runs twice for one replacement; each run recomputes from the current text.
            override fun changedUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress) {
                    autoModificationIsEnabled = false
                    if (rootPackageAutoModificationIsEnabled()) {
                        runAutoModification {
                            // This keeps everything before the last dot and swaps in the new
                            // namespace, e.g. "com.company.untitl" for namespace "untitl". With no
                            // dot in the text, the single segment is replaced by the namespace.
                            val basePackage = rootPackageField.text.trim().let { if ('.' in it) it.substringBeforeLast('.') + "." else "" }
                            rootPackageField.text = "$basePackage${projectNamespaceField.text.trim()}"
                        }
                    }
                }
            }
        })

        // Copies the root package's last segment, transformed, into the namespace. For example,
        // typing "org.acme.shop" sets the namespace to the transformed "shop".
        rootPackageField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
            override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
            override fun changedUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress && autoModificationIsEnabled) {
                    runAutoModification {
                        projectNamespaceField.text =
                                ProjectCreator.transformProjectNamespace(rootPackageField.text.trim().substringAfterLast('.'))
                    }
                }
            }
        })

        repositorySelection.addRepositoriesListener(object : RepositoriesListener {
            override fun onRepositoriesSelectionUpdate(repositories: MutableCollection<out Repository>) {
                platformVersionsSelector.updatePlatformVersionField(repositories)
                updateSdkVersion()
            }

            // A warning dialog is shown for every failure except the empty-repositories message,
            // which is matched by its exact text. The platform version list is emptied in every
            // case.
            override fun onRepositoriesValidationException(e: Exception) {
                val message = e.message
                val emptyRepositoriesMessage = PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty")
                if (emptyRepositoriesMessage != message) {
                    // A ConfigurationException supplies its own title, and any other exception
                    // gets the generic warning title.
                    val title = if (e is ConfigurationException) {
                        e.title
                    } else {
                        CommonBundle.message("title.warning")
                    }

                    Messages.showWarningDialog(
                            mainPanel, message, title)
                }

                platformVersionsSelector.removeAllItems()
            }
        })

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.namespace")))
        mainPanel.add(projectNamespaceField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.rootPackage")))
        mainPanel.add(rootPackageField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("AdvancedProjectPropertiesPanel.modulePrefix")))
        mainPanel.add(modulePrefixField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(IdeBundle.message("label.project.jdk")))
        // Calling createSdkPanel here is what initializes jdkChooser.
        mainPanel.add(createSdkPanel(), CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("RepositorySelectionWizardStep.descriptionLabel")),
                CC().span().growX().pushX().wrap())
        mainPanel.add(repositorySelection, CC().span().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.platformVersion")))
        mainPanel.add(platformVersionsSelector, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.languagesGroup")))
        mainPanel.add(additionalLanguagesPanel, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("ProjectPropertiesPage.locales.label")))
        mainPanel.add(localesField, CC().growX().pushX())

        // The item listener only reacts to later changes, so the languages panel is synced once
        // here with the selection the selector starts with.
        additionalLanguagesPanel.update(platformVersionsSelector.selectedBaseProjectGroup)
    }

    override fun getComponent(): JComponent {
        return mainPanel
    }

    /**
     * The repository list is reloaded from projectCreationInfo each time the page is shown, and
     * the modified flag is reset.
     */
    override fun updateStep() {
        repositorySelection.refreshRepositories(projectCreationInfo.repositories)
        projectCreationInfo.settingsStepModified = false
        if (isFirstStepUpdate) {
            isFirstStepUpdate = false
        } else {
            // On later visits, the root package is put back from projectCreationInfo inside
            // runAutoModification, so the root package listener does not rewrite the namespace.
            runAutoModification {
                rootPackageField.text = projectCreationInfo.rootPackage
            }
        }
    }

    /**
     * Checks run in a fixed order: namespace, root package, module prefix, repositories, platform
     * version, Kotlin availability, JDK presence, then JDK fitness for the chosen version. Only
     * the first failure is reported, as a ConfigurationException with its own title.
     */
    override fun validate(): Boolean {
        if (projectNamespaceField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.title"))
        } else if (!StudioRegex.PROJECT_NAMESPACE_PATTERN.matcher(projectNamespaceField.text).matches()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.invalid"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.title"))
        }

        if (rootPackageField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.title"))
        } else if (!StudioRegex.ROOT_PACKAGE_PATTERN.matcher(rootPackageField.text).matches()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.invalid"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.title"))
        }

        if (modulePrefixField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.modulePrefix.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.modulePrefix.title"))
        }

        repositorySelection.validateRepositories()

        val selectedBaseProjectGroup = platformVersionsSelector.selectedBaseProjectGroup
        selectedBaseProjectGroup ?: throw ConfigurationException(
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.platformVersion.isEmpty"),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.platformVersion.title"))

        // Kotlin support can be chosen only when the IDE has a language registered with the id
        // "kotlin".
        if (additionalLanguagesPanel.isKotlinSupportEnabled &&
                Language.findLanguageByID("kotlin") == null) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.kotlinNotAvailable"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.kotlinNotAvailable.title"))
        }

        val jdk = jdkChooser.selectedJdk ?: throw ConfigurationException(
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.empty"),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.title"))

        // Needs both a non-null platform version and a chosen JDK, and both are guaranteed by the
        // checks above.
        ProjectCreator.validateJdk(selectedBaseProjectGroup.version, jdk)

        return true
    }

    override fun updateDataModel() {
        // Text values are stored trimmed, and the project name is always set to the namespace.
        projectCreationInfo.namespace = projectNamespaceField.text.trim()
        projectCreationInfo.name = projectCreationInfo.namespace
        projectCreationInfo.rootPackage = rootPackageField.text.trim()
        projectCreationInfo.modulePrefix = modulePrefixField.text.trim()
        projectCreationInfo.repositories = repositorySelection.selectedRepositories
        projectCreationInfo.baseProjectsGroup = platformVersionsSelector.selectedBaseProjectGroup
        projectCreationInfo.groovySupport = additionalLanguagesPanel.isGroovySupportEnabled
        projectCreationInfo.kotlinSupport = additionalLanguagesPanel.isKotlinSupportEnabled
        projectCreationInfo.locales = localesField.locales

        wizardContext.projectJdk = jdkChooser.selectedJdk
    }

    /**
     * The finally block clears the flag even if the block throws. If the flag stayed set, both
     * listeners would keep ignoring edits and the fields would stop syncing.
     */
    private fun runAutoModification(block: () -> Unit) {
        try {
            autoModificationInProgress = true
            block()
        } finally {
            autoModificationInProgress = false
        }
    }

    /**
     * Builds a fresh SDK model from the current project, or from the default project if there is
     * none, and pairs the JDK combo box with a "New" setup button.
     */
    private fun createSdkPanel() : JBPanel<JBPanel<*>> {
        val sdkPanel = JBPanel<JBPanel<*>>(StudioMigLayout(LC().insets("0px")))

        val project = wizardContext.project ?: ProjectManager.getInstance().defaultProject
        val jdkModel = ProjectSdksModel()
        jdkModel.reset(project)
        jdkChooser = JdkComboBox(jdkModel)
        val setUpButton = JButton(ApplicationBundle.message("button.new"))
        jdkChooser.setSetupButton(setUpButton, project, jdkModel, JdkComboBox.ProjectJdkComboBoxItem(),
                Condition<Sdk> { jdk ->
                    if (jdkModel.projectSdk == null) {
                        if (Messages.showYesNoDialog(mainPanel,
                                        ProjectBundle.message("project.roots.no.jdk.on.project.message"),
                                        ProjectBundle.message("project.roots.no.jdk.on.project.title"),
                                        Messages.getInformationIcon()) == Messages.YES) {
                            jdkModel.projectSdk = jdk
                            return@Condition true
                        }
                    }
                    false
                }, true)

        sdkPanel.add(jdkChooser, CC().growX().pushX())
        sdkPanel.add(setUpButton)

        return sdkPanel
    }

    /**
     * Loads a fresh SDK model and selects the first listed SDK that passes validateJdk for the
     * current platform version. If none passes, the selection is set to null.
     */
    internal fun updateSdkVersion() {
        val project = wizardContext.project ?: ProjectManager.getInstance().defaultProject
        val jdkModel = ProjectSdksModel()
        jdkModel.reset(project)

        val jdkList = jdkModel.projectSdks.keys.toList()
        val sdk = jdkList.firstOrNull { isSdkValid(it) }
        jdkChooser.selectedJdk = sdk
    }

    /**
     * Turns validateJdk's exception into false. A null platform version is passed on unchanged,
     * and validateJdk decides how to treat it.
     */
    private fun isSdkValid(sdk: Sdk): Boolean {
        try {
            val selectedBaseProjectGroup = platformVersionsSelector.selectedBaseProjectGroup
            ProjectCreator.validateJdk(selectedBaseProjectGroup?.version, sdk)
        } catch (e: ConfigurationException) {
            return false
        }
        return true
    }

    // The root package follows the namespace only while its last segment still matches it
    internal fun rootPackageAutoModificationIsEnabled() : Boolean {
        // An empty namespace is a prefix of everything, so clearing the namespace field still
        // counts as a match. For example, last segment "untitled" with namespace "untitledx"
        // matches, so typing "x" extends the root package to "com.company.untitledx".
        val rootPackageLast = rootPackageField.text.trim().substringAfterLast('.')
        val projectNamespace = projectNamespaceField.text.trim()
        return rootPackageLast.startsWith(projectNamespace) ||
                projectNamespace.startsWith(rootPackageLast)
    }
}
