/*
 * Wraps the dialog's table in a ToolbarDecorator panel with add and remove actions at the top;
 * each invoke call builds a new decorator and panel.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.ui.ToolbarDecorator
import javax.swing.JPanel

internal class DecoratedTablePanelFactory(
    private val dialog: TableDialog<*>
)  : () -> JPanel {

    override fun invoke(): JPanel {
        with(ToolbarDecorator.createDecorator(dialog.table)) {
            this.setAddAction(TableDecoratorAddAction())
            this.setRemoveAction(TableDecoratorRemoveAction())
            this.setToolbarPosition(ActionToolbarPosition.TOP)
            // Called after every setter, because the panel is built from the settings made above.
            return this.createPanel()
        }
    }
}
