/*
 * Builds the key form panel for an ActivationDialog. The layout constraints come from the base
 * config, then the width config, then a minimum width of pxString(330). LicenseKeyPanelBuilder
 * fills the panel's rows.
 */
package com.telsaria.studio.intellij.ui.se.ui

import javax.swing.JPanel
import com.telsaria.studio.intellij.ui.se.extensions.createPanel
import com.telsaria.studio.intellij.ui.se.extensions.lcBaseConfigFunction
import com.telsaria.studio.intellij.ui.se.extensions.lcConfigFunctionW
import com.telsaria.studio.intellij.ui.se.extensions.newLayoutConstraints
import com.telsaria.studio.intellij.ui.se.extensions.pxString

class ActivationFormPanelFactory(private val dialog: ActivationDialog) {

    fun createPanel(): JPanel {
        // The base config applies first, the width config is applied to its result, and the
        // minimum width is set last.
        val lc = lcConfigFunctionW()
                .invoke(lcBaseConfigFunction().invoke(newLayoutConstraints()))
                .minWidth(pxString(330))
        return createPanel(lc) {
            LicenseKeyPanelBuilder(dialog).buildLayout(it)
        }
    }
}
