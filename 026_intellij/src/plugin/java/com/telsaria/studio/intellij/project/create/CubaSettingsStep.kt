/*
 * A wizard step that shows no panel of its own and instead binds to the module name field of the
 * wizard's settings step. It copies that field's text into the shared ProjectCreationInfo on every
 * edit and blocks the wizard while the name is blank.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.backend.pm.ProjectCreationInfo
import com.intellij.ide.util.projectWizard.ModuleWizardStep
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.options.ConfigurationException
import javax.swing.JComponent
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * The step is usable only after updateModuleNameField has set field; until then, updateDataModel,
 * updateStep and validate all fail on the non-null assertion.
 */
class CubaSettingsStep(private val projectCreationInfo: ProjectCreationInfo) : ModuleWizardStep() {
    private var field: JTextField? = null
    private var customProjectName = false

    override fun getComponent(): JComponent? {
        return null
    }

    override fun updateDataModel() {
        projectCreationInfo.name = field!!.text
    }

    fun updateModuleNameField(settingsStep: SettingsStep): JTextField {
        val moduleNameField = requireNotNull(
                settingsStep.moduleNameField) { "Failed to get 'moduleNameField'" }

        // When the same field object comes back, no second listener is attached, so one edit never
        // triggers duplicate updates.
        if (field != null && moduleNameField === field) {
            field = moduleNameField
            updateStep()
            return moduleNameField
        }

        (moduleNameField as JTextComponent).document.addDocumentListener(object : DocumentListener {
            override fun changedUpdate(e: DocumentEvent) {
                updateDataModel()
                customProjectName = true
            }

            override fun insertUpdate(e: DocumentEvent) {
                updateDataModel()
                customProjectName = true
            }

            override fun removeUpdate(e: DocumentEvent) {
                updateDataModel()
                customProjectName = true
            }
        })

        field = moduleNameField
        updateStep()
        return moduleNameField
    }

    /**
     * Fills the field from projectCreationInfo.name only while the name has not been marked
     * custom.
     */
    override fun updateStep() {
        if (!customProjectName) {
            field!!.text = projectCreationInfo.name
            customProjectName = false
        }
    }

    /**
     * Throwing ConfigurationException rather than returning false stops the wizard with this
     * message, for example when the name is empty or only spaces.
     */
    override fun validate(): Boolean {
        val text = field!!.text
        if (text.isBlank()) {
            throw ConfigurationException("The 'Project name' field must not be empty")
        }
        return true
    }
}
