/*
 * Supplies the first, "Screens" column, showing each row's container as text.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.intellij.util.ui.ColumnInfo

internal class ContainerColumnInfo : ColumnInfo<AttributesContainersTableItem, String>("Screens") {
    override fun valueOf(item: AttributesContainersTableItem): String {
        return item.containerString
    }
}
