/*
 * Builds the trial sections from top to bottom, adding each one lazily: the title label with a
 * bottom gap, the bordered panel, an empty panel, and last the owner's content wrapper, capped by
 * MaxHeightConfig. Only the first and last sections pass an adjust argument.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.addLazyComponent
import javax.swing.JPanel

internal class TrialSectionsBuilder(private val owner: ActivationDialog) : (JPanel) -> Unit {

    override fun invoke(panel: JPanel) = buildLayout(panel)

    private fun buildLayout(panel: JPanel) {
        panel.addLazyComponent(adjust = BottomGapConfig, factory = TitleLabelProvider)
        panel.addLazyComponent(factory = owner.let(::BorderPanelProvider))
        panel.addLazyComponent(factory = EmptyComponentProvider)
        panel.addLazyComponent(adjust = MaxHeightConfig, factory = owner.let(::ContentProvider))
    }

}
