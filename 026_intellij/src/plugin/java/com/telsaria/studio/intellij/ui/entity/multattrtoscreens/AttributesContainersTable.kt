/*
 * Builds a table that installs each column's own renderer and editor and sizes every column to its
 * text plus a 20-pixel gap. It turns off auto-resize so those widths hold.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.intellij.ui.table.JBTable
import java.awt.Dimension

class AttributesContainersTable(model: AttributesContainersTableModel): JBTable(model) {
    init {
        val fm = getFontMetrics(font)
        var width = 0
        for (i in 0 until model.columnCount) {
            val tableColumn = columnModel.getColumn(i)
            val columnInfo = model.columnInfos[i]
            columnInfo.getRenderer(null)?.let { tableColumn.cellRenderer = it }
            columnInfo.getEditor(null)?.let { tableColumn.cellEditor = it }

            val sideGap = 20
            // The first column fits the longest container label by character count, falling back
            // to the header when there are no rows; other columns fit their header, so a header 60
            // pixels wide gets 80.
            val calculatedWidth = sideGap + if (i == 0) {
                fm.stringWidth(model.items
                        .asSequence()
                        .mapNotNull(AttributesContainersTableItem::containerString)
                        .maxByOrNull(String::length)
                        ?: columnInfo.name)
            } else {
                fm.stringWidth(columnInfo.name)
            }
            tableColumn.preferredWidth = calculatedWidth
            width += calculatedWidth
        }

        // The summed width becomes the preferred width, so the scroll pane scrolls sideways
        // instead of squeezing columns.
        preferredSize = Dimension(width, preferredSize.height)
        autoResizeMode = JBTable.AUTO_RESIZE_OFF
    }

    override fun getModel(): AttributesContainersTableModel =
            super.getModel() as AttributesContainersTableModel
}
