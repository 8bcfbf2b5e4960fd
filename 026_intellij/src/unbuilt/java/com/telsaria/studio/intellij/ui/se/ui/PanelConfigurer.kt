/*
 * Fills the panel with two rows in order: the description pane under WidthConstraintSetup, then
 * the trial button under GapConstraintSetup.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.addRow
import javax.swing.JPanel

class PanelConfigurer(val outer: PanelFactoryLambda) : (JPanel) -> Unit {
    override fun invoke(p1: JPanel) {
        configurePanel(p1)
    }

    fun configurePanel(panel: JPanel) {
        panel.addRow(false, WidthConstraintSetup, EditorPaneFactory)

        panel.addRow(false, GapConstraintSetup, ActivationButtonFactory(this))
    }
}
