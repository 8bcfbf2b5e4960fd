/*
 * A text field with a browse button for choosing an icon. The button shows the inline edit icon
 * both normally and on hover, and sends clicks to an IconFieldActionListener bound to this field.
 * createEditor builds an IconSelectDialog for the main module of the given CubaModule.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.SearchHelper
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.Icon

class IconField(val project: Project, val cubaModule : CubaModule) : TextFieldWithBrowseButton(null, project) {

    val appPropertiesFacade = AppPropertiesFacade.getInstance(project)
    val searchHelper = SearchHelper.getInstance(project)
    val moduleManager = CubaModuleManager.getInstance(project)
    val studioProject = StudioProject.getInstance(project)

    override fun getDefaultIcon(): Icon {
        return AllIcons.General.Inline_edit
    }

    override fun getHoveredIcon(): Icon {
        return AllIcons.General.Inline_edit
    }

    init {
        // Making the button focusable lets keyboard users tab to it instead of skipping past it.
        button.isFocusable = true
        button.addActionListener(IconFieldActionListener(this))
    }

    fun createEditor() : IconSelectDialog? {
        // Returns null when the CUBA module has no main module, so callers must be ready to get no
        // dialog.
        val module = CubaModuleManager.getInstance(project).getModuleMain(cubaModule) ?: return null
        return IconSelectDialog(project, module, this)
    }
}
