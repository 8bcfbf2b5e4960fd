/*
 * Fills a panel with two lazily added parts in order: the padded trial description held to
 * FieldWidthRangeConfig, then the owner's PanelSupplier output, centred below it by
 * CenteredTopConfig.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.addLazyComponent
import javax.swing.JPanel

internal class SubPanelBuilder(private val owner: ActivationDialog) : (JPanel) -> Unit {

    override fun invoke(panel: JPanel) = buildLayout(panel)

    private fun buildLayout(panel: JPanel) {
        panel.addLazyComponent(false, FieldWidthRangeConfig, PaddedPanelProvider)
        panel.addLazyComponent(false, CenteredTopConfig, owner.let(::PanelSupplier))
    }

}
