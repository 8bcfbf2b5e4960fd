/*
 * Supplies the trial button for the panel's second row; outer.outer.outer walks PanelConfigurer
 * and PanelFactoryLambda back to the owning LicenseActivationDialog.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.ui.appcomponents.BlueButton

class ActivationButtonFactory(val outer: PanelConfigurer) : () -> BlueButton {
    override fun invoke(): BlueButton {
        return createButton()
    }

    fun createButton(): BlueButton {
        return LicenseActivationDialog.getTrialButton(outer.outer.outer)
    }
}
