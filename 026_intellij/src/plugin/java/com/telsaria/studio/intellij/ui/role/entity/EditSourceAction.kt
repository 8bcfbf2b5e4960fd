/*
 * Navigates to the source class of the entity in the permissions table's selected row, triggered
 * by the active keymap's EditSource shortcut registered on that table.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.util.PsiNavigateUtil
import javax.swing.JComponent

class EditSourceAction(private val panel: RoleEntityPermissionsPanel, actionName: String) : AnAction(actionName) {

    init {
        this.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("EditSource"), panel.table as JComponent)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val entity = (panel.entitiesTableModel.getData().get(panel.table.selectedRow) as PermissionsBean).entityPermission.entity
        val pc = EntitySearch.getInstance(this.panel.project).findEntityPsiClass(entity)
        // If the search finds no PSI class, the action does nothing.
        if (pc != null)
            PsiNavigateUtil.navigate(pc)

    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Hidden and disabled when no row is selected, since selectedRow is then -1.
        e.presentation.setEnabledAndVisible(panel.table.selectedRow != -1)
    }

}
