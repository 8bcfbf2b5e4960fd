/*
 * Provides a JBPanel that uses StudioMigLayout with zero insets by default and the layout's empty
 * border applied.
 */
package com.telsaria.studio.intellij.ui

import com.intellij.ui.components.JBPanel
import net.miginfocom.layout.AC
import net.miginfocom.layout.LC

open class StudioMigPanel @JvmOverloads constructor(
    layoutConstraints: LC = LC().insets("0px"),
    columnConstraints: AC = AC(),
    rowConstraints: AC = AC()
): JBPanel<StudioMigPanel>(StudioMigLayout(layoutConstraints, columnConstraints, rowConstraints)) {
    init {
        border = StudioMigLayout.EMPTY_BORDER
    }
}
