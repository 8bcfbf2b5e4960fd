/*
 * Shows a project settings page with a width text field and two checkboxes, bound to the project's
 * ProjectState. Each control sets isModified when it changes. loadFromState copies state values
 * into the controls and saveToState copies them back. validate rejects a blank or malformed width.
 * The default project yields no state.
 */
package com.telsaria.studio.intellij.ui.settings

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.msg.SettingsBundle.message
import com.telsaria.studio.intellij.ui.DocumentAdapter
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class ScreenGenerationSettingsConfiguration(private val project: Project) : SettingsPageController<ProjectState>() {

    companion object {
        // AUTO, -1 / -1px, or a number without leading zeros with an optional px or % suffix
        val WIDTH_PATTERN = "(AUTO)|(-1(px)?)|((([1-9]\\d+)|([0-9]))((px)|%)?)".toRegex()
    }

    override fun getState() = if (project.isDefault) null else PluginProjectConfig.getInstance(project).state

    private val mainPanel: JPanel = JBPanel<JBPanel<*>>(StudioMigLayout(LC(), AC().gap("push", 1)))

    private val fieldGroupWidth = JBTextField().apply {
        // Width is scaled for HiDPI screens, and height is kept from the field's own preferred
        // size.
        preferredSize = Dimension(JBUI.scale(250), preferredSize.height)
    }

    private val keepEditorActionsAtBottom = JBCheckBox(message("SettingsPage.screenGenerationSettings.keepEditorActionsAtBottom"))
    private val forceModalEditors = JBCheckBox(message("SettingsPage.screenGenerationSettings.forceModalEditors"))

    init {
        mainPanel.add(JBLabel(message("SettingsPage.screenGenerationSettings.fieldGroupWidth")))
        // wrap ends the row, so each checkbox below sits on its own row under the label and field.
        mainPanel.add(fieldGroupWidth, CC().wrap())
        fieldGroupWidth.document.addDocumentListener(object : DocumentAdapter {
            override fun textChanged(event: DocumentEvent) {
                // Any document change, whether typed or set in code, flags the page as modified.
                isModified = true
            }
        })

        mainPanel.add(keepEditorActionsAtBottom, CC().wrap())
        keepEditorActionsAtBottom.addActionListener { isModified = true }

        mainPanel.add(forceModalEditors)
        forceModalEditors.addActionListener { isModified = true }
    }

    override fun getMainPanel(): JComponent {
        return mainPanel
    }

    override fun getDisplayName() = message("SettingsPage.screenGenerationSettings")

    override fun saveToState(state: ProjectState) {
        // The width is stored as typed and untrimmed; only validate checks its format.
        state.defaultFieldGroupColumnWidth = fieldGroupWidth.text
        state.keepEditorActionsAtBottom = keepEditorActionsAtBottom.isSelected
        state.forceModalEditors = forceModalEditors.isSelected
    }

    override fun loadFromState(state: ProjectState) {
        fieldGroupWidth.text = state.defaultFieldGroupColumnWidth
        keepEditorActionsAtBottom.isSelected = state.keepEditorActionsAtBottom
        forceModalEditors.isSelected = state.forceModalEditors
    }

    /**
     * Blank is tested first, so an empty field reports the missing-value message; otherwise the
     * pattern decides, and abc or 300pt gives the invalid-value message.
     */
    override fun validate() {
        val text = fieldGroupWidth.text
        if (text.isNullOrBlank()) {
            throw ConfigurationException(message("SettingsPage.screenGenerationSettings.fieldGroupWidth.noValue"))
        }
        if (!text.matches(WIDTH_PATTERN)) {
            throw ConfigurationException(message("SettingsPage.screenGenerationSettings.fieldGroupWidth.invalidValue"))
        }
    }

}
