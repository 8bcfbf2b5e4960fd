package com.telsaria.studio.intellij.ui.se.extensions

import net.miginfocom.layout.CC

/**
 * Enables horizontal grow and full width for MigLayout cells.
 */
object CellGrowWidthSetter : (CC) -> Unit {
    override fun invoke(cellConstraints: CC) {
        // The cell grows horizontally and asks for the full available width.
        cellConstraints.growX()
            .width(100.percentString())
    }
}
