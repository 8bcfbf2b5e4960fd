/*
 * Supplies the logo panel from the install UI helpers; ContentPanelBuilder puts it in the first
 * row, with a bottom gap.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.cubaStudioLogoPanel
import com.intellij.util.ui.components.BorderLayoutPanel

internal object LogoPanelSupplier : () -> BorderLayoutPanel {
    override fun invoke(): BorderLayoutPanel {
        return cubaStudioLogoPanel()
    }
}
