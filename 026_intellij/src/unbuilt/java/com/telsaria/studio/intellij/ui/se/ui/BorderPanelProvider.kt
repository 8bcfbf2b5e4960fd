/*
 * Creates the dialog's bordered panel by handing createBorderPanel a BorderPanelBuilder tied to
 * the owning ActivationDialog; TrialSectionsBuilder adds it as its second section.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.createBorderPanel
import javax.swing.JComponent

internal class BorderPanelProvider(private val owner: ActivationDialog) : () -> JComponent {

    override fun invoke(): JComponent = create()

    private fun create(): JComponent {
        return createBorderPanel(owner.let(::BorderPanelBuilder))
    }

}
