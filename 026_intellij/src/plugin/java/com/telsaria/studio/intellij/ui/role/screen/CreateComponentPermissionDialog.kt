/*
 * A modal dialog that asks for a component path, with completion for the given screen, and a
 * permission type. Validation rejects an empty path. OK stores both as a pair in result and closes
 * the dialog.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.util.swing.STextFieldWithCompletion
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBLabel
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class CreateComponentPermissionDialog(val project: Project, screenId: String) : DialogWrapper(project, true) {
    private val componentPathField = STextFieldWithCompletion(
        project,
        ComponentPathCompletionProvider(project, screenId),
        false
    )

    private val permissionTypeCombo = ComboBox(EnumComboBoxModel(ComponentPermissionType::class.java))

    /**
     * Set only by a successful OK; reading it on any other exit throws because it was never
     * initialised.
     */
    lateinit var result: Pair<String, ComponentPermissionType>


    init {
        title = "Create Component Permission"
        // DialogWrapper's init builds the panels, so it has to run after the field and combo above
        // exist.
        init()
    }

    override fun createCenterPanel(): JComponent {
        // wrapAfter(2) puts each label and its input on one row.
        return JPanel(StudioMigLayout(LC().wrapAfter(2))).apply {
            add(JBLabel("Component:"))
            add(componentPathField, CC().width("240px:100%"))
            add(JBLabel("Permission:"))
            add(permissionTypeCombo, CC().width("240px:100%"))
        }
    }

    override fun doValidate(): ValidationInfo? {
        // Only an empty path is rejected; text made of spaces passes.
        if (componentPathField.text.isEmpty()) {
            return ValidationInfo("Component must not be empty", componentPathField)
        }
        return super.doValidate()
    }

    override fun doOKAction() {
        // The OK action is disabled while validation fails, and this check keeps result unset in
        // that case.
        if (okAction.isEnabled) {
            result = componentPathField.text to (permissionTypeCombo.selectedItem as ComponentPermissionType)
            close(OK_EXIT_CODE)
        }
    }
}
