/*
 * Builds the dialog's main panel with createPanel. Its layout constraints come from
 * newLayoutConstraints, passed through lcConfigFunctionW and then identityLcFunction. A
 * SubPanelBuilder bound to the owner fills the panel.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.createPanel
import com.telsaria.studio.intellij.ui.se.extensions.identityLcFunction
import com.telsaria.studio.intellij.ui.se.extensions.lcConfigFunctionW
import com.telsaria.studio.intellij.ui.se.extensions.newLayoutConstraints
import javax.swing.JPanel

internal class MainPanelProvider(private val owner: ActivationDialog) : () -> JPanel {

    override fun invoke(): JPanel = create()

    private fun create(): JPanel {
        return createPanel(identityLcFunction(lcConfigFunctionW(newLayoutConstraints())), builder = owner.let(::SubPanelBuilder))
    }

}
