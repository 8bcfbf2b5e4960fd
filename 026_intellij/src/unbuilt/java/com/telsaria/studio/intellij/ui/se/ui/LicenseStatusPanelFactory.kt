/*
 * Wraps the license detail rows in their own panel. It uses only the width config on fresh
 * constraints, without the base config that the key form panel applies.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.se.extensions.createPanel
import com.telsaria.studio.intellij.ui.se.extensions.lcConfigFunctionW
import com.telsaria.studio.intellij.ui.se.extensions.newLayoutConstraints
import javax.swing.JComponent

class LicenseStatusPanelFactory(private val presenter: LicenseDialog) {

    fun createPanel(): JComponent {
        val lc = lcConfigFunctionW().invoke(newLayoutConstraints())
        return createPanel(lc) {
            LicenseDetailsFiller(presenter).populate(it)
        }
    }
}
