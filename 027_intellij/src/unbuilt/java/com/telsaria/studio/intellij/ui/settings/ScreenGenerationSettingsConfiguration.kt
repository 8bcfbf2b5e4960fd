/*
 * Builds a project settings page with one width text field and two checkboxes, and copies their
 * values to and from the project's ProjectState. loadFromState and saveToState move the same three
 * values in opposite directions. validate rejects width text that is blank or that falls outside
 * WIDTH_PATTERN.
 */
package com.telsaria.studio.intellij.ui.settings

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.msg.SettingsBundle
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
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class ScreenGenerationSettingsConfiguration(private val project: Project) : SettingsPageController<ProjectState>() {
    /**
     * WIDTH_PATTERN must match the whole text: 250, 250px, 75% and 0 pass, while 050, auto, -1%
     * and 25.5 fail.
     */
    companion object {
        // Accepts AUTO, -1 or -1px, or a number without leading zeros with an optional px or % suffix
        val WIDTH_PATTERN = Regex("(AUTO)|(-1(px)?)|((([1-9]\\d+)|([0-9]))((px)|%)?)")
    }

    private val mainPanel: JPanel
    private val fieldGroupWidth: JBTextField
    private val keepEditorActionsAtBottom: JBCheckBox
    private val forceModalEditors: JBCheckBox

    init {
        // Each label and its field share a row, and CC().wrap() ends the row, so each checkbox
        // sits on a row of its own.
        mainPanel = JBPanel<JBPanel<*>>(StudioMigLayout(LC(), AC().gap("push", 1)))

        fieldGroupWidth = JBTextField().apply {
            // The width is scaled for the screen's DPI, and the field keeps its own preferred
            // height.
            preferredSize = Dimension(JBUI.scale(250), preferredSize.height)
        }
        mainPanel.add(JBLabel(SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth")))
        mainPanel.add(fieldGroupWidth, CC().wrap())
        fieldGroupWidth.document.addDocumentListener(FieldGroupWidthDocumentListener())
        keepEditorActionsAtBottom = JBCheckBox(SettingsBundle.message("SettingsPage.screenGenerationSettings.keepEditorActionsAtBottom")).apply {
            addActionListener(KeepEditorActionsListener())
        }
        mainPanel.add(keepEditorActionsAtBottom, CC().wrap())
        forceModalEditors = JBCheckBox(SettingsBundle.message("SettingsPage.screenGenerationSettings.forceModalEditors")).apply {
            addActionListener(ForceModalEditorsListener())
        }
        mainPanel.add(forceModalEditors)
    }

    /**
     * The default project gets null here, so there is no ProjectState of its own for it to edit.
     */
    override fun getState(): ProjectState? = if (project.isDefault) null else PluginProjectConfig.getInstance(project).state
    override fun getMainPanel(): JComponent = mainPanel
    override fun getDisplayName() = SettingsBundle.message("SettingsPage.screenGenerationSettings")

    /**
     * This must stay in step with loadFromState: a new setting needs a line in both, or it is
     * shown but never saved, or saved but never shown.
     */
    override fun saveToState(state: ProjectState) {
        state.defaultFieldGroupColumnWidth = this.fieldGroupWidth.text
        state.keepEditorActionsAtBottom = this.keepEditorActionsAtBottom.isSelected
        state.forceModalEditors = this.forceModalEditors.isSelected
    }

    override fun loadFromState(state: ProjectState) {
        this.fieldGroupWidth.text = state.defaultFieldGroupColumnWidth
        this.keepEditorActionsAtBottom.isSelected = state.keepEditorActionsAtBottom
        this.forceModalEditors.isSelected = state.forceModalEditors
    }

    override fun validate() {
        val enteredWidth = fieldGroupWidth.text
        // Blank text is caught with its own message before the pattern check, so an empty field
        // reports noValue, not invalidValue.
        if (enteredWidth.isNullOrBlank()) {
            throw ConfigurationException(SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth.noValue"))
        }

        // The text is not trimmed, so a value with spaces, such as " 250", fails here.
        if (!WIDTH_PATTERN.matches(enteredWidth)) {
            throw ConfigurationException(SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth.invalidValue"))
        }
    }
}
