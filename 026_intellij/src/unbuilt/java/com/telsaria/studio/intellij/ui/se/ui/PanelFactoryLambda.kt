/*
 * Builds the dialog's trial panel: the layout constraints start from defaults, pass through
 * identityLCFunction's result and then hideModeLCFunction's result, and PanelConfigurer adds the
 * rows.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.swing.extensions.buildPanel
import com.telsaria.studio.intellij.ui.swing.extensions.defaultLayoutConstraints
import com.telsaria.studio.intellij.ui.swing.extensions.hideModeLCFunction
import com.telsaria.studio.intellij.ui.swing.extensions.identityLCFunction
import javax.swing.JPanel

class PanelFactoryLambda(val outer: LicenseActivationDialog) : () -> JPanel {
    override fun invoke(): JPanel {
        return createPanel()
    }

    fun createPanel(): JPanel {
        // Composition runs innermost first, so hideModeLCFunction's function receives whatever
        // identityLCFunction's function returned.
        return buildPanel(hideModeLCFunction()(identityLCFunction()(defaultLayoutConstraints())),
                configurer = PanelConfigurer(this))
    }
}
