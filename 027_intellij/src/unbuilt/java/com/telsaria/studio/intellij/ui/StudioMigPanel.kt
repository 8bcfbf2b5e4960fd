/*
 * A panel laid out by StudioMigLayout, with zero insets and empty column and row constraints by
 * default; @JvmOverloads lets Java callers omit trailing arguments.
 */
package com.telsaria.studio.intellij.ui

import com.intellij.ui.components.JBPanel
import net.miginfocom.layout.AC
import net.miginfocom.layout.LC

open class StudioMigPanel
@JvmOverloads constructor(
        layoutConstraints: LC = LC().insets("0px"),
        columnConstraints: AC = AC(),
        rowConstraints: AC = AC()
) : JBPanel<StudioMigPanel>(StudioMigLayout(layoutConstraints, columnConstraints, rowConstraints))
