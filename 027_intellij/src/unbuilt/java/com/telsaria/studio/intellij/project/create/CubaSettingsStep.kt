/*
 * Keeps the wizard's module-name text field and the project creation info's name in step. Each
 * edit of the field copies its text into the name. Refreshing writes the name back into the field,
 * but only while the user has not typed a name of their own. updateModuleNameField must run before
 * the other overrides, because they read the lateinit field and would fail before it is set. The
 * step supplies no component of its own.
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

class CubaSettingsStep(private val projectCreationInfo: ProjectCreationInfo) : ModuleWizardStep() {

    private lateinit var field: JTextField

    private var customProjectName = false

    fun updateModuleNameField(settingsStep: SettingsStep): JTextField {
        val field = settingsStep.moduleNameField ?: throw IllegalArgumentException("Failed to get 'moduleNameField'")
        // When the same field comes back, only the refresh runs. This keeps a second listener from
        // being attached, which would apply every edit twice.
        if (::field.isInitialized && field == this.field) {
            this.field = field
            updateStep()
            return field
        }
        // Every kind of document change flags the name as custom, so later refreshes stop
        // overwriting it.
        field.document.addDocumentListener(object : DocumentListener {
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
        this.field = field
        updateStep()
        return field
    }

    override fun getComponent(): JComponent? {
        return null
    }

    override fun updateDataModel() {
        projectCreationInfo.name = field.getText()
    }

    override fun updateStep() {
        if (!customProjectName) {
            field.setText(projectCreationInfo.name)
            // setText fires the document listener, which sets the flag to true. Resetting it here
            // means text written by the step is not taken for a user edit.
            customProjectName = false
        }
    }

    @Throws(ConfigurationException::class)
    override fun validate(): Boolean {
        // Empty or whitespace-only text is reported by throwing with this message, never by
        // returning false.
        if (field.getText().isBlank()) {
            throw ConfigurationException("The 'Project name' field must not be empty")
        }
        return true
    }

}
