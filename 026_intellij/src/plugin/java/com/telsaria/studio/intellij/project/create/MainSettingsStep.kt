/*
 * Builds the main page of a project-creation wizard, with fields for namespace, root package,
 * module prefix, JDK, repositories, platform version, languages and locales laid out on one MiG
 * panel. Document listeners keep the namespace and root package fields in step, and two flags stop
 * a field written by code from setting off the reverse update. Repository changes refill the
 * version selector, and the chosen version then drives the languages panel and which JDK counts as
 * valid. The wizard calls updateStep when the page is shown and validate before leaving, which
 * throws ConfigurationException on the first failing check. It then calls updateDataModel, which
 * copies trimmed values into the shared ProjectCreationInfo and the WizardContext.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.StudioRegex
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.telsaria.studio.backend.pm.ProjectCreator
import com.telsaria.studio.intellij.ui.LocalesTextFieldWithEditButton
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.pm.RepositoriesListener
import com.telsaria.studio.intellij.ui.pm.RepositoriesSelector
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.select.VersionSelectorPanel
import com.intellij.CommonBundle
import com.intellij.ide.JavaUiBundle
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.ProjectWizardUtil
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.lang.Language
import com.intellij.lang.java.lexer.JavaLexer
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ui.configuration.JdkComboBox
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel
import com.intellij.openapi.ui.Messages
import com.intellij.pom.java.LanguageLevel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBEmptyBorder
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC

/**
 * Reads its starting values from projectCreationInfo and writes them back there, so that object
 * carries the user's choices between visits and on to later steps.
 */
class MainSettingsStep(
        private val wizardContext: WizardContext,
        private val projectCreationInfo: ProjectCreationInfo
) : ModuleWizardStep() {

    internal val mainPanel: StudioMigPanel
    internal val projectNamespaceField: JBTextField
    internal val rootPackageField: JBTextField
    private val modulePrefixField: JBTextField

    /**
     * Assigned in createSdkPanel during init; validate, updateDataModel and updateSdkVersion all
     * read it.
     */
    private lateinit var jdkChooser: JdkComboBox

    private val repositorySelection: RepositoriesSelector
    internal val versionsSelector: VersionSelectorPanel
    private val additionalLanguagesPanel: LanguagesPanel
    private val localesField: LocalesTextFieldWithEditButton

    /**
     * Lets the first updateStep keep the root package derived in init instead of overwriting it
     * with the value stored in projectCreationInfo.
     */
    private var isFirstStepUpdate = true

    /**
     * True only while runAutoModification runs its block; both document listeners ignore events
     * raised in that window.
     */
    internal var autoModificationInProgress = false
    /**
     * Becomes false after the first user edit of the namespace and never turns true again, so from
     * then on root package edits stop rewriting the namespace.
     */
    internal var autoModificationIsEnabled = true

    init {
        mainPanel = StudioMigPanel(columnConstraints = AC().growPrio(200, 1))
        mainPanel.border = JBEmptyBorder(10)

        // Starts from a file name based on "untitled" that does not yet exist in the project
        // directory, passed through the same namespace transform used when the namespace is
        // derived.
        projectNamespaceField = JBTextField(
                ProjectCreator.transformProjectNamespace(
                        ProjectWizardUtil.findNonExistingFileName(wizardContext.projectFileDirectory, "untitled", "")
                )
        )
        // Seeding the root package with the namespace as its last segment makes
        // rootPackageAutoModificationIsEnabled true from the start.
        rootPackageField = JBTextField("com.company.${projectNamespaceField.text}")
        modulePrefixField = JBTextField(projectCreationInfo.modulePrefix)

        repositorySelection = RepositoriesSelector(wizardContext.project, projectCreationInfo.repositories, false)
        versionsSelector = createVersionSelectorPanel()
        additionalLanguagesPanel = LanguagesPanel()
        // Passes a lambda rather than a value, so the locales editor sees whichever version is
        // selected when it is opened.
        localesField = LocalesTextFieldWithEditButton({ versionsSelector.selectedVersion }, projectCreationInfo.locales)

        isFirstStepUpdate = true
        autoModificationIsEnabled = true

        // Editing the namespace replaces the last segment of the root package
        projectNamespaceField.document.addDocumentListener(object : DocumentListener {
            override fun changedUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress) {
                    // Reached only for user edits, because code-driven edits run inside
                    // runAutoModification.
                    autoModificationIsEnabled = false
                    // Example: the root package is "com.company.untitled" and the user deletes the
                    // last letter of the namespace. "untitled" starts with "untitle", so the root
                    // package becomes "com.company.untitle".
                    if (rootPackageAutoModificationIsEnabled()) {
                        runAutoModification {
                            rootPackageField.text = rootPackageWithNamespace()
                        }
                    }
                }
            }

            override fun insertUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress) {
                    autoModificationIsEnabled = false
                    if (rootPackageAutoModificationIsEnabled()) {
                        runAutoModification {
                            rootPackageField.text = rootPackageWithNamespace()
                        }
                    }
                }
            }

            override fun removeUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress) {
                    autoModificationIsEnabled = false
                    if (rootPackageAutoModificationIsEnabled()) {
                        runAutoModification {
                            rootPackageField.text = rootPackageWithNamespace()
                        }
                    }
                }
            }
        })

        // Editing the root package derives the namespace until the user edits the namespace directly
        rootPackageField.document.addDocumentListener(object : DocumentListener {
            override fun changedUpdate(e: DocumentEvent) {
                // Derives the namespace from the text after the last dot. For example,
                // "org.acme.shop" gives the transform of "shop"; a package with no dot gives the
                // transform of the whole text.
                if (!autoModificationInProgress && autoModificationIsEnabled) {
                    runAutoModification {
                        projectNamespaceField.text = ProjectCreator.transformProjectNamespace(rootPackageField.text.trim().substringAfterLast('.'))
                    }
                }
            }

            override fun insertUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress && autoModificationIsEnabled) {
                    runAutoModification {
                        projectNamespaceField.text = ProjectCreator.transformProjectNamespace(rootPackageField.text.trim().substringAfterLast('.'))
                    }
                }
            }

            override fun removeUpdate(e: DocumentEvent) {
                if (!autoModificationInProgress && autoModificationIsEnabled) {
                    runAutoModification {
                        projectNamespaceField.text = ProjectCreator.transformProjectNamespace(rootPackageField.text.trim().substringAfterLast('.'))
                    }
                }
            }
        })

        repositorySelection.addRepositoriesListener(object : RepositoriesListener {
            override fun onRepositoriesSelectionUpdate(repositories: Collection<Repository>) {
                // The versions are refreshed first because updateSdkVersion checks JDKs against
                // the newly selected version.
                versionsSelector.updateAvailableVersionsFromRepos(repositories)
                updateSdkVersion()
            }

            override fun onRepositoriesValidationException(e: Exception) {
                val message = e.message

                // The "repositories are empty" case shows no dialog but still clears the versions
                // below.
                if (PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty") != message) {
                    // Uses the exception's own title when it has one and a generic warning title
                    // otherwise.
                    val title = if (e is ConfigurationException) e.title else CommonBundle.message("title.warning")
                    Messages.showWarningDialog(mainPanel, message, title)
                }

                // With the selector empty, validate later fails on the missing platform version.
                versionsSelector.removeAllItems()
            }
        })

        // Each row puts a label in the first column and a growing field in the second, and wrap
        // starts the next row.
        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.namespace")))
        mainPanel.add(projectNamespaceField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.rootPackage")))
        mainPanel.add(rootPackageField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("AdvancedProjectPropertiesPanel.modulePrefix")))
        mainPanel.add(modulePrefixField, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(JavaUiBundle.message("label.project.jdk")))
        mainPanel.add(createSdkPanel(), CC().growX().pushX().wrap())

        // The repositories label and selector span both columns and take the full width.
        mainPanel.add(JBLabel(PmResourceBundle.message("RepositorySelectionWizardStep.descriptionLabel")), CC().span().growX().pushX().wrap())
        mainPanel.add(repositorySelection, CC().span().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.platformVersion")))
        mainPanel.add(versionsSelector, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("CubaModuleWizard.settingsStep.languagesGroup")))
        mainPanel.add(additionalLanguagesPanel, CC().growX().pushX().wrap())

        mainPanel.add(JBLabel(PmResourceBundle.message("ProjectPropertiesPage.locales.label")))
        mainPanel.add(localesField, CC().growX().pushX())

        // Brings the languages panel in line with the version selected when the panel is built.
        additionalLanguagesPanel.update(versionsSelector.selectedBaseProjectGroup)
    }

    private fun createVersionSelectorPanel() =
            VersionSelectorPanel.Factory.create(wizardContext.project, true).apply {
                // The lambda reads additionalLanguagesPanel only when a selection event fires, so
                // it does not matter that the field is assigned after this panel is created.
                addComboBoxListener {
                    additionalLanguagesPanel.update(selectedBaseProjectGroup)
                }
            }

    override fun getComponent(): JComponent = mainPanel

    /**
     * Runs each time the page is shown and reloads the repositories stored in projectCreationInfo.
     */
    override fun updateStep() {
        repositorySelection.initRepositories(projectCreationInfo.repositories)

        projectCreationInfo.settingsStepModified = false

        if (isFirstStepUpdate) {
            isFirstStepUpdate = false
        } else {
            // On later visits the stored root package comes back inside runAutoModification, so
            // the namespace is not derived from it again.
            runAutoModification {
                rootPackageField.text = projectCreationInfo.rootPackage
            }
        }
    }

    /**
     * The checks run in a fixed order and the first failure throws. A value of true means every
     * check passed, which updateDataModel relies on for the JDK.
     */
    override fun validate(): Boolean {
        if (projectNamespaceField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.title"))
        }

        if (!StudioRegex.PROJECT_NAMESPACE_PATTERN.matcher(projectNamespaceField.text).matches()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.invalid"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.projectNamespace.title"))
        }

        if (rootPackageField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.title"))
        }

        if (!StudioRegex.PACKAGE_PATTERN.matcher(rootPackageField.text).matches()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.invalid"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.title"))
        }

        // Runs after the package pattern check, so it only ever splits a package that already
        // matched PACKAGE_PATTERN.
        checkPackageNameForJavaKeyWords(rootPackageField.text)

        if (modulePrefixField.text.isBlank()) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.modulePrefix.empty"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.modulePrefix.title"))
        }

        repositorySelection.validateRepositories()

        // The selected group is kept for the JDK compatibility check at the end.
        val versionGroup = versionsSelector.selectedBaseProjectGroup ?: throw ConfigurationException(
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.platformVersion.isEmpty"),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.platformVersion.title")
        )

        // Kotlin support requires a language registered under the id "kotlin" in the running IDE.
        if (additionalLanguagesPanel.isKotlinSupportEnabled() && Language.findLanguageByID("kotlin") == null) {
            throw ConfigurationException(
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.kotlinNotAvailable"),
                    PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.kotlinNotAvailable.title")
            )
        }

        val jdk = jdkChooser.selectedJdk ?: throw ConfigurationException(
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.empty"),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.jdk.title")
        )

        // Throws when the chosen JDK does not suit the selected platform version.
        ProjectCreator.validateJdk(versionGroup.version, jdk)

        return true
    }

    /**
     * Finds the first dot-separated segment that is a Java keyword at the highest language level.
     * For example, "com.new.app" fails and the message names "new", while "com.acme" returns
     * without throwing.
     */
    private fun checkPackageNameForJavaKeyWords(packageName: String) {
        val reservedKey = packageName.split(".")
                .firstOrNull { JavaLexer.isKeyword(it, LanguageLevel.HIGHEST) } ?: return
        throw ConfigurationException(
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.has.java.keywords", reservedKey),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.title"))
    }

    override fun updateDataModel() {
        projectCreationInfo.namespace = projectNamespaceField.text.trim()
        // The namespace is also used as the project name.
        projectCreationInfo.name = projectCreationInfo.namespace
        projectCreationInfo.rootPackage = rootPackageField.text.trim()
        projectCreationInfo.modulePrefix = modulePrefixField.text.trim()
        projectCreationInfo.repositories = repositorySelection.getSelectedRepositories()
        projectCreationInfo.baseProjectsGroup = versionsSelector.selectedBaseProjectGroup
        projectCreationInfo.isKotlinSupport = additionalLanguagesPanel.isKotlinSupportEnabled()
        projectCreationInfo.locales = localesField.locales

        val jdk = jdkChooser.selectedJdk
        // Relies on validate having rejected a missing JDK before this step runs.
        projectCreationInfo.projectJdk = jdk!!

        // Hands the same JDK to the wizard context as well.
        wizardContext.projectJdk = projectCreationInfo.projectJdk
    }

    // The root package with its last segment replaced by the namespace; a root package without a
    // dot is replaced whole.
    private fun rootPackageWithNamespace(): String =
        rootPackageField.text.trim().let { if ('.' in it) it.substringBeforeLast('.') + "." else "" } + projectNamespaceField.text.trim()

    // Marks field changes made by code so the document listeners ignore them
    private inline fun runAutoModification(block: () -> Unit) {
        autoModificationInProgress = true
        try {
            block()
        } finally {
            autoModificationInProgress = false
        }
    }

    private fun createSdkPanel(): JPanel {
        val jdkPanel = StudioMigPanel()
        // In a new-project wizard there may be no project yet, so the default project supplies the
        // SDK list.
        val project = wizardContext.project ?: ProjectManager.getInstance().defaultProject

        val sdksModel = ProjectSdksModel()
        // Loads the SDKs known to the project into the model that the combo box lists.
        sdksModel.reset(project)
        jdkChooser = CubaJdkComboBox(project, sdksModel)

        jdkPanel.add(jdkChooser, CC().growX().pushX())

        return jdkPanel
    }

    // Keeps the selected JDK if it suits the selected version, otherwise selects the first suitable one
    internal fun updateSdkVersion() {
        val project = wizardContext.project ?: ProjectManager.getInstance().defaultProject

        // A fresh model on every call picks up JDKs added since the panel was built.
        val sdksModel = ProjectSdksModel()
        sdksModel.reset(project)

        val currentJdk = jdkChooser.selectedJdk
        if (currentJdk != null && isSdkValid(currentJdk)) return

        // Takes the first suitable JDK in the model's order, or clears the selection when none is
        // suitable.
        jdkChooser.selectedJdk = sdksModel.projectSdks.keys.firstOrNull { isSdkValid(it) }
    }

    private fun isSdkValid(sdk: Sdk): Boolean {
        return try {
            // The version may be null when nothing is selected, and any exception from the check
            // counts as "not valid".
            ProjectCreator.validateJdk(versionsSelector.selectedBaseProjectGroup?.version, sdk)
            true
        } catch (e: Exception) {
            false
        }
    }

    // The root package follows the namespace only while its last segment and the namespace are prefixes of each other
    internal fun rootPackageAutoModificationIsEnabled(): Boolean {
        // These locals shadow the fields of the same names and hold trimmed text.
        val rootPackageField = rootPackageField.text.trim().substringAfterLast('.')
        val namespaceField = projectNamespaceField.text.trim()

        // An empty string on either side always passes, because every string starts with "". For
        // example, clearing the namespace keeps the root package following it.
        return rootPackageField.startsWith(namespaceField) || namespaceField.startsWith(rootPackageField)
    }
}
