/*
 * Lets the user type an icon path or pick one from a dialog. The browse button opens an
 * IconSelectDialog for this field's module and writes the chosen path back when the dialog is
 * confirmed. The field passes itself to the dialog as its text source, so the dialog starts from
 * the current value.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.Icon

class IconField(val project: Project, val module: Module) : TextFieldWithBrowseButton(){
    val appPropertiesFacade = AppPropertiesFacade.getInstance(project)
    val searchHelper = SearchHelper.getInstance(project)
    val moduleManager = CubaModuleManager.getInstance(project)
    val studioProject = StudioProject.getInstance(project)

    init {
        this.button.isFocusable = true

        this.button.addActionListener(object : ActionListener {
            override fun actionPerformed(actionEvent: ActionEvent) {
                // Blocks until the dialog closes. A null result means it was cancelled, so the
                // existing text is kept.
                val show = createEditor(module).showAndGetIconInfo()
                if (show != null)
                    textField.text = show
            }
        })
    }

    fun createEditor(modules: Module): IconSelectDialog {
        return IconSelectDialog(project, modules, this)
    }

    override fun getDefaultIcon(): Icon {
        return AllIcons.General.Inline_edit
    }

    override fun getHoveredIcon(): Icon {
        return AllIcons.General.Inline_edit
    }
}
