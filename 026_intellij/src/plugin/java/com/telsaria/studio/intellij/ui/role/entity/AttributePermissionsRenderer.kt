/*
 * Builds a short colored summary of an entity's attribute permissions for one table cell. It shows
 * at most two entries, with wildcard "*" entries first, modify entries in the modify color and
 * view entries in the view color, joined by commas. It appends ", ..." when three or more
 * permissions exist in total.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.role.EntityAttributesPermissionModel
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import java.awt.Color
import javax.swing.JTable

class AttributePermissionsRenderer : ColoredTableCellRenderer() {

    override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {

        val model = value as EntityAttributesPermissionModel

        val list = mutableListOf<Pair<String, Color>>()

        // Caps the list at two entries, so later additions are dropped without notice.
        val addPair = { item: Pair<String, Color> ->
            if (list.size < 2) {
                list.add(item)
            }
        }

        val toCount = { value: Boolean -> if (value) 1 else 0 }

        if (model.wildCardModify) {
            addPair("*" to RoleEditorPanel.modifyColor)
        }
        if (model.wildCardView) {
            addPair("*" to RoleEditorPanel.viewColor)
        }

        // Named attributes are listed only when the matching wildcard is absent.
        val modifyOnly = model.modify.isNotEmpty() && !model.wildCardModify
        val viewOnly = model.view.isNotEmpty() && !model.wildCardView

        // Example: modify=[a,b], view=[c] and no wildcards gives "a, c"; the count is then 3, so
        // ", ..." follows.
        if (modifyOnly && viewOnly) {
            addPair(model.modify.first() to RoleEditorPanel.modifyColor)
            addPair(model.view.first() to RoleEditorPanel.viewColor)
        } else if (modifyOnly) {
            model.modify.take(2).map { it to RoleEditorPanel.modifyColor }.forEach { addPair(it) }
        } else if (viewOnly) {
            model.view.take(2).map { it to RoleEditorPanel.viewColor }.forEach { addPair(it) }
        }

        var first = true
        list.forEach { (text, color) ->
            if (!first) {
                append(", ")
            }
            first = false
            append(text, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, color))
        }

        // Each wildcard counts as one permission alongside the named attributes.
        val count = model.modify.size + model.view.size + toCount(model.wildCardModify) + toCount(model.wildCardView)
        if (count >= 3) {
            append(", ...")
        }
    }
}
