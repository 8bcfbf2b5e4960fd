/*
 * Opens the add-ons dialog for a project: doActionPerformed asks the project's AddonsService to
 * show it on whatever tab the concrete subclass returns from dialogTab.
 */
package com.telsaria.studio.intellij.action.addon

import com.telsaria.studio.intellij.action.CubaProjectAction
import com.telsaria.studio.intellij.appcomponents.service.AddonsService
import com.telsaria.studio.intellij.ui.appcomponents.AddonsDialogTab
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls
import javax.swing.Icon

abstract class AddonsDialogAction(
        @Nls(capitalization = Nls.Capitalization.Title) text: String? = null,
        description: String? = null,
        icon: Icon? = null
) : CubaProjectAction(text, description, icon) {

    /**
     * Read on each invocation, so a subclass may return a fixed tab or one passed to its
     * constructor.
     */
    abstract val dialogTab: AddonsDialogTab

    override fun doActionPerformed(e: AnActionEvent, project: Project) {
        AddonsService.getInstance(project).showAddonsDialog(dialogTab)
    }
}
