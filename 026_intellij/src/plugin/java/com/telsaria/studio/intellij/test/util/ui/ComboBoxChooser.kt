/*
 * Wraps a fixed item array in a combo box with a renderer and an optional preselected item. The
 * way the chosen item is read is fixed at construction from the item count.
 */
package com.telsaria.studio.intellij.test.util.ui

import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.intellij.openapi.ui.ComboBox
import javax.swing.ListCellRenderer

abstract class ComboBoxChooser<T>(private val items: Array<T>, renderer: ListCellRenderer<T>, defaultSelection: T? = null) {

    val comboBox: ComboBox<T>? = run {
        val comboBox = ComboBox(items)
        comboBox.renderer = renderer
        if (defaultSelection != null) {
            // indexOf compares with equals; a default not in the array leaves the combo box's own
            // initial selection.
            val idx = items.indexOf(defaultSelection)
            if (idx >= 0)
                comboBox.selectedIndex = idx
        }
        return@run comboBox
    }

    /**
     * With one item it is returned without consulting the combo box. Two or more read the combo
     * selection, and the !! throws if nothing is selected. An empty array throws here, after the
     * combo box was built.
     */
    private val selectedItemGetter = when (items.size) {
        1 -> {
            {
                items[0]
            }
        }

        in 2..Int.MAX_VALUE -> {
            {
                getSelectedItemTyped(comboBox!!)!!
            }
        }

        else -> throw IllegalArgumentException("Items list must contain at least 1 element")

    }

    fun getSelectedItem(): T = selectedItemGetter.invoke()
}
