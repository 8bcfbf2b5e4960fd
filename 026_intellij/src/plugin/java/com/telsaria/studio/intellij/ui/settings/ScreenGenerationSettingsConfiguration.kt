/*
 * Settings page for screen generation: a width text field and two checkboxes in a MigLayout panel,
 * kept in step with the project's ProjectState. Any edit sets the inherited isModified flag.
 * loadFromState fills the controls from the state. validate rejects a blank or badly formed width
 * by throwing ConfigurationException, and saveToState copies the controls back into the state.
 */
package com.telsaria.studio.intellij.ui.settings

import com.telsaria.studio.backend.config.PluginProjectConfig
import com.telsaria.studio.backend.config.ProjectState
import com.telsaria.studio.backend.msg.SettingsBundle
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
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class ScreenGenerationSettingsConfiguration(private val project: Project) : SettingsPageController<ProjectState>() {
    private val mainPanel: JPanel
    private val fieldGroupWidth: JBTextField
    private val keepEditorActionsAtBottom: JBCheckBox
    private val forceModalEditors: JBCheckBox

    companion object {
        /**
         * Used as a whole-string match. It accepts AUTO, -1 or -1px, or an unsigned integer
         * without leading zeros that may end in px or %. For example, 250, 250px and 50% pass,
         * while 007, auto and 12em fail.
         */
        val WIDTH_PATTERN = Regex("(AUTO)|(-1(px)?)|((([1-9]\\d+)|([0-9]))((px)|%)?)")
    }

    /**
     * Each control adds itself to mainPanel inside apply, so construction order is also the visual
     * order: the label and width field share the first row, then each checkbox gets its own row.
     */
    init {
        mainPanel = JBPanel<JBPanel<*>>(StudioMigLayout(LC(), AC().gap("push", 1)))

        fieldGroupWidth = JBTextField().apply {
            // The width is scaled for the screen's DPI, while the height keeps the field's own
            // preferred value.
            preferredSize = Dimension(JBUI.scale(250), preferredSize.height)

            mainPanel.add(JBLabel(SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth")))
            mainPanel.add(this, CC().wrap())

            document.addDocumentListener(
                DocumentAdapter {
                    isModified = true
                }
            )
        }

        keepEditorActionsAtBottom = JBCheckBox(
            SettingsBundle.message("SettingsPage.screenGenerationSettings.keepEditorActionsAtBottom")
        ).apply {
            mainPanel.add(this, CC().wrap())

            addActionListener {
                isModified = true
            }
        }

        forceModalEditors = JBCheckBox(
            SettingsBundle.message("SettingsPage.screenGenerationSettings.forceModalEditors")
        ).apply {
            mainPanel.add(this)

            addActionListener {
                isModified = true
            }
        }
    }

    override fun getState(): ProjectState? {
        // For the default project no state is read and null is returned.
        return if (project.isDefault) null else PluginProjectConfig.getInstance(project).state
    }

    override fun getMainPanel(): JComponent = mainPanel

    override fun getDisplayName(): String {
        return SettingsBundle.message("SettingsPage.screenGenerationSettings")
    }

    override fun saveToState(state: ProjectState) {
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
     * Blank text is checked before the pattern, so an empty field gets the no-value message rather
     * than the invalid-value one. A value that passes both checks returns normally.
     */
    override fun validate() {
        val fieldGroupWidthValue = fieldGroupWidth.text
        when {
            fieldGroupWidthValue.isNullOrBlank() -> {
                throw ConfigurationException(
                    SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth.noValue")
                )
            }
            !WIDTH_PATTERN.matches(fieldGroupWidthValue) -> {
                throw ConfigurationException(
                    SettingsBundle.message("SettingsPage.screenGenerationSettings.fieldGroupWidth.invalidValue")
                )
            }
        }
    }
}
